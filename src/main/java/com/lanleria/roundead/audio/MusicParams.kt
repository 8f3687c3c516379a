package com.lanleria.roundead.audio

/** Параметры фоновой музыки. */
data class MusicParams(
    val tempoBPM: Int,
    val rootHz: Double,
    val scale: List<Int>,
    val bassWave: Waveform,
    val leadWave: Waveform,
)
