/*
 * Card definition: id, name key, rarity, icon, level cap (0 by default) and a function from level
 * to effect text.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr

class Card(
    val id: String,
    val name: String,
    val rarity: Rarity,
    val icon: String,
    val maxLevel: Int = 0,
    val effect: (Int) -> String,
) {
    /** Локализованное название (см. [tr]). */
    val localizedName: String get() = tr(name)
}
