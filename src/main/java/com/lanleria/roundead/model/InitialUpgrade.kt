/*
 * Describes one purchasable upgrade with a level cap, an exponentially growing cost and a function
 * that labels each level.
 */
package com.lanleria.roundead.model

import kotlin.math.pow
import kotlin.math.roundToInt

class InitialUpgrade(
    val id: String,
    val name: String,
    val detail: String,
    val icon: String,
    val baseCost: Int,
    val costGrowth: Double,
    val maxLevel: Int,
    val value: (level: Int) -> String
) {
    fun cost(level: Int): Int = (baseCost * costGrowth.pow(level)).roundToInt()
}
