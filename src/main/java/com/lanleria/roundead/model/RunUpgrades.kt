package com.lanleria.roundead.model

/** The 4 in-run upgrades. */
object RunUpgrades {
    val all: List<RunUpgrade> = listOf(
        RunUpgrade("coins", "ru.coins", "dollarsign.circle.fill", 10, 1.18, Int.MAX_VALUE),
        RunUpgrade("damage", "ru.damage", "burst.fill", 15, 1.20, Int.MAX_VALUE),
        RunUpgrade("speed", "ru.speed", "speedometer", 12, 1.18, Int.MAX_VALUE),
        RunUpgrade("crit", "ru.crit", "bolt.fill", 20, 1.22, Int.MAX_VALUE)
    )

    /**
     * This throws NoSuchElementException when no upgrade has the given id.
     */
    fun by(id: String): RunUpgrade = all.first { it.id == id }

    /** Tiered multiplier: bonus grows every 10 levels (1x → 5x max). */
    fun tier(level: Int): Int = minOf(5, level / 10 + 1)

    /** Total effective multiplier for a given level with tiered bonus. */
    fun value(level: Int): Int = (level + 1) * tier(level)
}
