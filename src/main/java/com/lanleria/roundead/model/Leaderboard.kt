/*
 * Builds a ranked leaderboard by merging a fixed, immutable list of bot scores with a single
 * player entry. The combined list is sorted from highest to lowest score. Separately, rank
 * computes the player's position from a bare score without building that list.
 */
package com.lanleria.roundead.model

/** Leaderboard of fictitious bots plus the player. */
object Leaderboard {
    private data class Bot(val name: String, val icon: String, val tint: Long, val score: Int)

    private val bots = listOf(
        Bot("VoidRunner", "⚡", 0xFF5E8A, 743), Bot("NeonFox", "🦊", 0xFFC93C, 612),
        Bot("Quasar", "✨", 0x4DD0FF, 524),    Bot("PixelKing", "👑", 0xFFD24D, 451),
        Bot("Mr_Ring", "⭕", 0x39FF88, 388),   Bot("Stormcat", "🐱", 0xC07AFF, 322),
        Bot("Dr_Bounce", "💓", 0x37D6FF, 271), Bot("Lunatica", "🌙", 0x8A6BFF, 224),
        Bot("ZeroChill", "❄️", 0x7AE0FF, 188), Bot("GravyTrain", "🚋", 0xFF9E2E, 154),
        Bot("Wisp", "🔥", 0xFF6A1A, 126),      Bot("Orbita", "🌐", 0x35E6A0, 101),
        Bot("Kira", "⭐", 0xFF5FD2, 82),       Bot("Bouncer7", "⬡", 0x5CC8FF, 66),
        Bot("Maks", "🔆", 0xFFE08A, 51),       Bot("Sonya", "🍀", 0x9CFF2E, 39),
        Bot("RetroByte", "🎮", 0xB388FF, 29),  Bot("Tumbler", "🎲", 0xFF7A2E, 21),
        Bot("PixiePop", "💧", 0x4DD0FF, 15),   Bot("Begin_ner", "🐢", 0x8FA0BF, 9),
        Bot("Slowpoke", "🐢", 0x8FA0BF, 4),
    )

    /**
     * The count includes the player, so it is one more than the number of bots.
     */
    val totalPlayers: Int get() = bots.size + 1

    fun entries(playerScore: Int, playerName: String, playerIcon: String, playerTint: Long): List<LeaderEntry> {
        // Each bot's id is its index in the bot list.
        val list = bots.mapIndexed { i, b -> LeaderEntry(i, b.name, b.icon, b.tint, b.score, false) }.toMutableList()
        // The player entry uses id -1 and is the only one flagged true.
        list += LeaderEntry(-1, playerName, playerIcon, playerTint, playerScore, true)
        // The sort is stable, so a player tied with a bot stays below that bot.
        return list.sortedByDescending { it.score }
    }

    /**
     * Only bots with strictly higher scores count, so ties do not push the rank down. For example,
     * a score of 500 is beaten by 743, 612 and 524, giving rank 4.
     */
    fun rank(score: Int): Int = 1 + bots.count { it.score > score }
}
