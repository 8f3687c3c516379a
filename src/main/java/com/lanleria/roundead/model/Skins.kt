/*
 * Fixed catalog of ball skins with ids, name keys, colors, trail styles and prices. The ten plain
 * color skins share one price and have no ability. The costlier skins add an accent color, glow,
 * optional aura and a SkinAbility. Lookups go through by, which falls back to the first entry, and
 * colorHex reads the color from that result.
 */
package com.lanleria.roundead.model

/**
 * Top skin kataloğu. Bilinmeyen id varsayılan skine düşer.
 */
object Skins {
    /**
     * Price shared by the ten plain color skins.
     */
    const val COSMETIC_PRICE = 500

    /**
     * Order matters: index 0 is the fallback that by returns for an unknown id, so the default
     * skin must stay first.
     */
    val all: List<BallSkin> = listOf(
        // Varsayılan skin
        BallSkin("default", "skin.default.name", 0xFFFFFF, TrailStyle.CLASSIC, 0),
        // Renk kozmetikleri
        BallSkin("silver", "skin.silver.name", 0xE8ECF2, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("crimson", "skin.crimson.name", 0xFF3B4E, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("orange", "skin.orange.name", 0xFF8A3C, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("amber", "skin.amber.name", 0xFFC93C, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("lime", "skin.lime.name", 0x9CFF2E, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("emerald", "skin.emerald.name", 0x2EE6A6, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("aqua", "skin.aqua.name", 0x18E0C8, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("azure", "skin.azure.name", 0x3FA9FF, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("violet", "skin.violet.name", 0xB06CFF, TrailStyle.COMET, COSMETIC_PRICE),
        BallSkin("rose", "skin.rose.name", 0xFF5E8A, TrailStyle.COMET, COSMETIC_PRICE),
        // Özel iz + parlaklık kozmetikleri
        BallSkin(
            "ember", "skin.ember.name", 0xFF6A1A, TrailStyle.FIRE, 15_000,
            accentHex = 0xFFD24D, glow = 6f,
            ability = SkinAbility(damageMult = 1.5),
        ),
        BallSkin(
            "sonic", "skin.sonic.name", 0x2FB8FF, TrailStyle.PLASMA, 18_000,
            accentHex = 0xCFF3FF, glow = 6f,
            ability = SkinAbility(speedAdd = 0.30),
        ),
        BallSkin(
            "midas", "skin.midas.name", 0xFFC93C, TrailStyle.GOLD, 20_000,
            accentHex = 0xFFF3B0, glow = 5f,
            ability = SkinAbility(coinAdd = 0.75),
        ),
        BallSkin(
            "prospector", "skin.prospector.name", 0x2EE6A6, TrailStyle.SPARKLE, 25_000,
            accentHex = 0xCFFFF0, glow = 5f,
            ability = SkinAbility(diamondPerRing = 1),
        ),
        // Sandık kozmetikleri
        BallSkin(
            "berserker", "skin.berserker.name", 0xE0143C, TrailStyle.FIRE, 60_000,
            accentHex = 0xFF5A3C, glow = 7f, aura = true,
            ability = SkinAbility(damageMult = 2.0, critAdd = 0.20),
        ),
        BallSkin(
            "frostking", "skin.frostking.name", 0x8FE3FF, TrailStyle.FROST, 90_000,
            accentHex = 0xFFFFFF, glow = 7f, aura = true,
            ability = SkinAbility(freezeAdd = 0.40, shrinkSlow = 0.2),
        ),
        BallSkin(
            "voidlord", "skin.voidlord.name", 0x8A4DFF, TrailStyle.VOID, 250_000,
            accentHex = 0xD9B3FF, glow = 8f, aura = true,
            ability = SkinAbility(damageMult = 1.6, diamondPerRing = 1, extraBalls = 1),
        ),
    )

    /**
     * Linear search in which the first matching id wins, so a duplicate id later in the list is
     * never returned; by("unknown") returns the default skin.
     */
    fun by(id: String): BallSkin = all.firstOrNull { it.id == id } ?: all[0]
    /**
     * Goes through by, so an unknown id yields the default skin's color, 0xFFFFFF.
     */
    fun colorHex(id: String): Long = by(id).hex
}
