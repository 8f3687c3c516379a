package com.lanleria.roundead

/** Шаги короткого онбординга. */
enum class OnboardStep { NONE, TAP_UPGRADES, BUY_DAMAGE, TAP_CARDS, OPEN_CARD }
