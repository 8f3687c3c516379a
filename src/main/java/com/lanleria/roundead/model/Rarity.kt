/*
 * Each rarity level carries an RGB display color and a localized name, which is looked up through
 * tr.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr

enum class Rarity(val colorHex: Long) {
    BASE(0xB8C0CC),
    RARE(0x4DA6FF),
    EPIC(0xC07AFF),
    LEGENDARY(0xFFB02E),
    MYTHIC(0xFF4D6D);

    val title: String get() = when (this) {
        BASE -> tr("rarity.base"); RARE -> tr("rarity.rare"); EPIC -> tr("rarity.epic")
        LEGENDARY -> tr("rarity.legendary"); MYTHIC -> tr("rarity.mythic")
    }
}
