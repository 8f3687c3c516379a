package com.lanleria.roundead.model

import kotlin.math.pow
import kotlin.math.roundToInt

/** One in-run upgrade, bought with run coins; priced like [InitialUpgrade.cost]. */
class RunUpgrade(
    val id: String,
    val nameKey: String,
    val icon: String,
    val baseCost: Int,
    val growth: Double,
    val maxLevel: Int
) {
    fun cost(level: Int): Int = (baseCost * growth.pow(level)).roundToInt()
}
