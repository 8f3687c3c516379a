package com.lanleria.roundead.audio

/** Форма волны генератора. */
enum class Waveform { SINE, TRIANGLE, SAW, SQUARE }
