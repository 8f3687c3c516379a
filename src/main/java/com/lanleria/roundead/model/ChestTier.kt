/*
 * Defines three chest tiers, each with a key cost, a tint, a localized name, and the ranges and
 * rarity weights that Chests.open draws from. Every property is a when expression over the tier,
 * so a new tier needs a branch in each.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr

enum class ChestTier(
    val raw: String,
    val keyCost: Int,
    val tintHex: Long
) {
    COMMON("common", 10, 0xB07B4FL),
    SILVER("silver", 30, 0xC8D2DCL),
    GOLD("gold", 80, 0xFFC93CL);

    val displayName: String get() = when (this) {
        COMMON -> tr("chest.common")
        SILVER -> tr("chest.silver")
        GOLD -> tr("chest.gold")
    }

    /**
     * countRange is the total card count before bonus cards, while typeRange is how many distinct
     * card ids are sought.
     */
    val countRange: IntRange get() = when (this) {
        COMMON -> 1..3
        SILVER -> 3..5
        GOLD -> 5..8
    }

    val typeRange: IntRange get() = when (this) {
        COMMON -> 1..1
        SILVER -> 1..2
        GOLD -> 2..3
    }

    val diamondRange: IntRange get() = when (this) {
        COMMON -> 3..8
        SILVER -> 12..30
        GOLD -> 45..100
    }

    /**
     * Each tier's weights sum to 100 but act only as relative odds. Under COMMON, legendary and
     * mythic are zero, so they can appear only after a quality shift.
     */
    val baseWeights: Map<Rarity, Double> get() = when (this) {
        COMMON -> mapOf(
            Rarity.BASE to 80.0,
            Rarity.RARE to 18.0,
            Rarity.EPIC to 2.0,
            Rarity.LEGENDARY to 0.0,
            Rarity.MYTHIC to 0.0
        )
        SILVER -> mapOf(
            Rarity.BASE to 45.0,
            Rarity.RARE to 35.0,
            Rarity.EPIC to 16.0,
            Rarity.LEGENDARY to 3.5,
            Rarity.MYTHIC to 0.5
        )
        GOLD -> mapOf(
            Rarity.BASE to 15.0,
            Rarity.RARE to 30.0,
            Rarity.EPIC to 35.0,
            Rarity.LEGENDARY to 16.0,
            Rarity.MYTHIC to 4.0
        )
    }
}
