/*
 * Maps a login day number to its reward in a seven-day cycle that repeats. Only the seventh-day
 * chest changes between cycles.
 */
package com.lanleria.roundead.model

/** 7-day login streak cycle with escalating rewards; repeats indefinitely. */
object LoginStreak {
    const val CYCLE = 7

    fun reward(day: Int): StreakReward {
        // Days below 1 count as day 1. Day 9 gives d = 1, which is 25 diamonds.
        val d = (maxOf(1, day) - 1) % CYCLE
        // Day 7 gives a common chest, day 14 a silver one, and day 21 or later a gold one.
        val cycle = (maxOf(1, day) - 1) / CYCLE
        return when (d) {
            0 -> StreakReward.Diamonds(15)
            1 -> StreakReward.Diamonds(25)
            2 -> StreakReward.Keys(2)
            3 -> StreakReward.Diamonds(40)
            4 -> StreakReward.Keys(3)
            5 -> StreakReward.Diamonds(60)
            else -> StreakReward.Chest(when (cycle) {
                0 -> ChestTier.COMMON; 1 -> ChestTier.SILVER; else -> ChestTier.GOLD
            })
        }
    }
}
