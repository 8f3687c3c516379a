package com.lanleria.roundead.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.lanleria.roundead.AppState
import com.lanleria.roundead.model.RunUpgrade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Нажатие — покупка; удержание — ускоряющийся автоповтор покупки до отпускания. */
private suspend fun PressGestureScope.handleUpgradePress(
    maxed: Boolean,
    scope: CoroutineScope,
    pressed: MutableState<Boolean>,
    app: AppState,
    up: RunUpgrade,
) {
    if (maxed) return
    pressed.value = true
    val repeatJob = scope.launch {
        app.buyRunUpgrade(up.id)
        var d = 280L
        delay(d)
        while (true) {
            app.buyRunUpgrade(up.id)
            // Each gap shrinks by 18%, truncated, never below 40 ms: 280, 229, 187, ...
            d = (d * 0.82).toLong().coerceAtLeast(40L)
            delay(d)
        }
    }
    try {
        awaitRelease()
    } finally {
        // Also runs when a cancelled press makes awaitRelease throw, so buying stops and the
        // pressed flag resets.
        repeatJob.cancel()
        pressed.value = false
    }
}
