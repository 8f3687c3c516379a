/*
 * Reward variants for a streak: a chest tier, a diamond count, or a key count.
 */
package com.lanleria.roundead.model

/** Seri ödülü. */
sealed class StreakReward {
    data class Chest(val tier: ChestTier) : StreakReward()
    data class Diamonds(val n: Int) : StreakReward()
    data class Keys(val n: Int) : StreakReward()
}
