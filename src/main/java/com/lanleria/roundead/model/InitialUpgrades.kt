/*
 * Registry of the fixed starting upgrades, looked up by id. Entries store localization keys rather
 * than text, and each value lambda formats a level's effect through tr.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr
import java.util.Locale
import kotlin.math.pow

object InitialUpgrades {
    /**
     * For example, baseDamage at level 10 shows 1.04^10 formatted as 1.48, with Locale.US forcing
     * a dot separator. ballSpeed costs round(40 × 1.22²) = 60 at level 2.
     */
    val all: List<InitialUpgrade> = listOf(
        InitialUpgrade(id = "baseDamage", name = "iu.baseDamage.name", detail = "iu.baseDamage.detail", icon = "scope", baseCost = 25, costGrowth = 1.044, maxLevel = 600, value = { tr("iu.baseDamage.value", String.format(Locale.US, "%.2f", 1.04.pow(it.toDouble()))) }),
        InitialUpgrade(id = "ballSpeed", name = "iu.ballSpeed.name", detail = "iu.ballSpeed.detail", icon = "speedometer", baseCost = 40, costGrowth = 1.220, maxLevel = 40, value = { tr("iu.ballSpeed.value", it * 5) }),
        InitialUpgrade(id = "coinBonus", name = "iu.coinBonus.name", detail = "iu.coinBonus.detail", icon = "dollarsign.circle.fill", baseCost = 18, costGrowth = 1.160, maxLevel = 50, value = { tr("iu.coinBonus.value", it * 10) }),
        InitialUpgrade(id = "diamondYield", name = "iu.diamondYield.name", detail = "iu.diamondYield.detail", icon = "diamond.fill", baseCost = 30, costGrowth = 1.200, maxLevel = 50, value = { tr("iu.diamondYield.value", it * 10) }),
        InitialUpgrade(id = "keyLuck", name = "iu.keyLuck.name", detail = "iu.keyLuck.detail", icon = "key.fill", baseCost = 55, costGrowth = 1.260, maxLevel = 25, value = { tr("iu.keyLuck.value", it * 5) }),
        InitialUpgrade(id = "chestQuality", name = "iu.chestQuality.name", detail = "iu.chestQuality.detail", icon = "shippingbox.fill", baseCost = 140, costGrowth = 1.420, maxLevel = 20, value = { "" })
    )

    /**
     * Throws NoSuchElementException when no entry has the id.
     */
    fun by(id: String): InitialUpgrade = all.first { it.id == id }
}
