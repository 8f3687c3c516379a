/*
 * Holds one skin's bonus values, where 1.0 for damageMult and zero for every other field means no
 * effect, so a default-constructed instance changes nothing. isEmpty checks that every field is at
 * that neutral value. lines turns only the positive bonuses into localized text through tr.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr
import kotlin.math.roundToInt

/**
 * Skin yetenekleri. 0 / 1.0 değerleri etkisizdir.
 */
data class SkinAbility(
    val damageMult: Double = 1.0,     // hasar ×
    val speedAdd: Double = 0.0,       // hız fraksiyonel +
    val critAdd: Double = 0.0,        // kritik şansı +
    val coinAdd: Double = 0.0,        // coin kazancı +
    val diamondPerRing: Int = 0,      // ring başı +elmas
    val extraKeyAdd: Double = 0.0,    // ekstra anahtar şansı
    val freezeAdd: Double = 0.0,      // dondurma süresi +
    val shrinkSlow: Double = 0.0,     // daralma yavaşlatma
    val ringHPCut: Double = 0.0,      // ring HP kesintisi
    val extraBalls: Int = 0,          // ekstra top
) {
    /**
     * Uses exact equality, so a damageMult below 1.0 or any negative value still counts as
     * non-empty even though lines shows nothing for it.
     */
    val isEmpty: Boolean
        get() = damageMult == 1.0 && speedAdd == 0.0 && critAdd == 0.0 && coinAdd == 0.0 &&
            diamondPerRing == 0 && extraKeyAdd == 0.0 && freezeAdd == 0.0 &&
            shrinkSlow == 0.0 && ringHPCut == 0.0 && extraBalls == 0

    /**
     * Rebuilt on every read, in a fixed field order, and empty when no bonus is positive.
     */
    val lines: List<String>
        get() = buildList {
            // Fractions become whole percentages, for example damageMult 1.5 gives (0.5 × 100) =
            // 50.
            if (damageMult > 1.0) add(tr("skin.ab.damage", ((damageMult - 1) * 100).roundToInt()))
            if (speedAdd > 0.0) add(tr("skin.ab.speed", (speedAdd * 100).roundToInt()))
            if (critAdd > 0.0) add(tr("skin.ab.crit", (critAdd * 100).roundToInt()))
            if (coinAdd > 0.0) add(tr("skin.ab.coins", (coinAdd * 100).roundToInt()))
            if (diamondPerRing > 0) add(tr("skin.ab.diamonds", diamondPerRing + 1))
            if (extraKeyAdd > 0.0) add(tr("skin.ab.key", (extraKeyAdd * 100).roundToInt()))
            if (freezeAdd > 0.0) add(tr("skin.ab.freeze", (freezeAdd * 100).roundToInt()))
            if (shrinkSlow > 0.0) add(tr("skin.ab.slow", (shrinkSlow * 100).roundToInt()))
            if (ringHPCut > 0.0) add(tr("skin.ab.ringhp", (ringHPCut * 100).roundToInt()))
            // The ball count is passed as is, not scaled to a percentage.
            if (extraBalls > 0) add(tr("skin.ab.balls", extraBalls))
        }
}
