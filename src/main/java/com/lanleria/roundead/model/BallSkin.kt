/*
 * Describes a ball skin for sale: colours, trail, price, optional effects and ability, plus
 * display names resolved through tr.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr

data class BallSkin(
    val id: String,
    val name: String,
    val hex: Long,
    val trail: TrailStyle,
    val price: Int,
    val accentHex: Long? = null,
    val glow: Float = 0f,
    val aura: Boolean = false,
    val ability: SkinAbility = SkinAbility()
) {
    val hasAbility: Boolean get() = !ability.isEmpty
    /** Локализованное название (см. [tr]). */
    val localizedName: String get() = tr(name)
    /**
     * Builds the lookup key as skin.trail. followed by the trail's raw value.
     */
    val trailName: String get() = tr("skin.trail.${trail.raw}")
}
