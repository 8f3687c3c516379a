package com.lanleria.roundead.model

import com.lanleria.roundead.audio.MusicParams

/** Bir dünya/temanın tam tanımı. */
class World(
    val id: String,
    val index: Int,          // 0,1,2,...
    val name: String,
    val sides: Int,          // poligon kenar sayısı
    val concave: Boolean,    // içbükey şekil
    val mechanic: WorldMechanic,
    val bg: Long,            // arka plan
    val bgDeep: Long,        // gradyanın koyu ucu
    val accent: Long,        // UI vurgu rengi
    val ringHexes: List<Long>, // ring renkleri (döngülü kullanılır)
    val music: MusicParams,
) {
    /**
     * Each world spans 25 levels: index 1 covers levels 26 to 50.
     */
    val levelStart: Int get() = index * Worlds.PER_WORLD + 1
    val levelEnd: Int get() = levelStart + 24

    /**
     * Cycles through the colors. It requires a non-empty list and i >= 0, since % keeps a negative
     * sign.
     */
    fun ringHex(i: Int): Long = ringHexes[i % ringHexes.size]

    // davranış bayrakları
    val rotates: Boolean get() = mechanic == WorldMechanic.ROTATING || mechanic == WorldMechanic.SINGULARITY
    /**
     * Only a non-rotating convex shape with 32 or more sides stays still.
     */
    val spinsShape: Boolean get() = rotates || concave || sides < 32
    val hasSpikes: Boolean get() = mechanic == WorldMechanic.SPIKES
    val pullsToCenter: Boolean get() = mechanic == WorldMechanic.SINGULARITY
}
