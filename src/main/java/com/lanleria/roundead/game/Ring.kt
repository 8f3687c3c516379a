package com.lanleria.roundead.game

import com.lanleria.roundead.core.BigNumber

/** A single ring. */
class Ring(
    val maxHP: BigNumber,
    val hasGap: Boolean,
    val gapPhase: Float,
    val sides: Int,
    val concave: Boolean,
    val spiky: Boolean,
    val colorInt: Int,
) {
    var hp: BigNumber = maxHP
    var targetRadius: Float = 0f
    var currentRadius: Float = 0f
    var homeRadius: Float = 0f
    var currentRot: Float = 0f
    var shatter: Float = 0f

    /** Subtracts [dmg] from hp; returns true once hp is zero or below. */
    fun applyDamage(dmg: BigNumber): Boolean {
        // hp is not clamped and can go negative; maxHP is untouched.
        hp = hp - dmg
        return hp.isZero || hp < BigNumber.zero
    }

    /**
     * Zero means no gap.
     */
    val gapHalf: Float get() = if (hasGap) 0.34f else 0f
}
