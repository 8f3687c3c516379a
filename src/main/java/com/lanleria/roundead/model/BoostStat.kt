/*
 * Lists the four boost stats, each with a raw key, tint colour, icon name, multiplier and
 * localized label.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr

enum class BoostStat(val raw: String, val tintHex: Long) {
    DAMAGE("damage", 0xFF5E6DL), COINS("coins", 0xFFC93CL),
    CRIT("crit", 0x4DD0FFL), SPEED("speed", 0x9CFF2EL);

    val icon: String get() = when (this) {
        DAMAGE -> "burst.fill"
        COINS -> "dollarsign.circle.fill"
        CRIT -> "bolt.fill"
        SPEED -> "speedometer"
    }
    /**
     * SPEED gives 1.5 and every other stat 2.0; multLabel below must stay in step.
     */
    val multiplier: Double get() = if (this == SPEED) 1.5 else 2.0
    val multLabel: String get() = if (this == SPEED) "×1.5" else "×2"
    val label: String get() = tr("boost.$raw")
}
