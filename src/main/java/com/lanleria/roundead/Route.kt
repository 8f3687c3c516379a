package com.lanleria.roundead

/** Экраны навигации прототипа. */
enum class Route { MENU, GAME }
