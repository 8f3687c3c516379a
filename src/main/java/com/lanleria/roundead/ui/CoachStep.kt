package com.lanleria.roundead.ui

import androidx.compose.ui.geometry.Rect

// Шаг подсказки: прорезь (hole) со скруглением, текст и вертикальная позиция карточки.
internal data class CoachStep(
    val hole: Rect,
    val corner: Float,
    val text: String,
    val cardYFrac: Float,
)
