/*
 * Holds a fixed, ordered table of ten worlds and maps level numbers onto them. Levels come in
 * blocks of PER_WORLD, so the table's length sets the highest level, and forLevel clamps any level
 * number and divides to find the world that owns its block.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.audio.MusicParams
import com.lanleria.roundead.audio.Waveform

/**
 * Levels map to worlds by position in this list, not by the index each entry carries.
 */
object Worlds {
    /**
     * Order matters here: moving an entry moves the block of levels it serves, and appending an
     * entry adds another PER_WORLD levels after the current last one.
     */
    val all: List<World> = listOf(
        World("jungle", 0, "world.jungle", 64, false, WorldMechanic.CLASSIC,
            0x081410L, 0x040A08L, 0x39FF88L,
            listOf(0x39FF88L, 0x9CFF2EL, 0x18E0C8L, 0x52FFB0L, 0xC8FF4DL),
            MusicParams(102, 130.81, listOf(0, 3, 5, 7, 10), Waveform.TRIANGLE, Waveform.TRIANGLE)),
        World("galaxy", 1, "world.galaxy", 3, false, WorldMechanic.CLASSIC,
            0x0C0820L, 0x05041AL, 0x8A6BFFL,
            listOf(0x8A6BFFL, 0x37D6FFL, 0xFF5FD2L, 0x6E8CFFL, 0xB58CFFL),
            MusicParams(120, 146.83, listOf(0, 2, 3, 5, 7, 9, 10), Waveform.SINE, Waveform.SAW)),
        World("magma", 2, "world.magma", 4, false, WorldMechanic.CLASSIC,
            0x1A0806L, 0x0F0402L, 0xFF6A1AL,
            listOf(0xFF6A1AL, 0xFF2E6EL, 0xFFD23FL, 0xFF4D2EL, 0xFF2EA8L),
            MusicParams(128, 110.0, listOf(0, 1, 4, 5, 7, 8, 11), Waveform.SQUARE, Waveform.SAW)),
        World("pentagons", 3, "world.pentagons", 5, false, WorldMechanic.CLASSIC,
            0x0A0820L, 0x050414L, 0xC07AFFL,
            listOf(0xC07AFFL, 0x7A5CFFL, 0x5CC8FFL, 0xE05CFFL, 0x9C8CFFL),
            MusicParams(116, 138.59, listOf(0, 2, 4, 7, 9), Waveform.SINE, Waveform.SAW)),
        World("hexagons", 4, "world.hexagons", 6, false, WorldMechanic.CLASSIC,
            0x101A22L, 0x070D12L, 0x4DD0FFL,
            listOf(0x4DD0FFL, 0x35E6A0L, 0x5CC8FFL, 0x7AE0FFL, 0x39A0FFL),
            MusicParams(112, 123.47, listOf(0, 2, 4, 7, 11), Waveform.TRIANGLE, Waveform.SINE)),
        World("stars", 5, "world.stars", 5, true, WorldMechanic.SPIKES,
            0x1A1626L, 0x0C0A14L, 0xFFD24DL,
            listOf(0xFFD24DL, 0xFF7A2EL, 0xFF5E8AL, 0xFFE08AL, 0xFFA133L),
            MusicParams(126, 116.54, listOf(0, 1, 5, 7, 8), Waveform.SAW, Waveform.SQUARE)),
        World("spinners", 6, "world.spinners", 3, true, WorldMechanic.ROTATING,
            0x07171AL, 0x030C0EL, 0x2EF0FFL,
            listOf(0x2EF0FFL, 0x18E0C8L, 0x5CFFE0L, 0x39A0FFL, 0x7AFFF0L),
            MusicParams(130, 146.83, listOf(0, 2, 3, 7, 9), Waveform.SQUARE, Waveform.SAW)),
        World("segments", 7, "world.segments", 8, false, WorldMechanic.SEGMENTED,
            0x1A0F07L, 0x0C0703L, 0xFF9E2EL,
            listOf(0xFF9E2EL, 0xFFC24DL, 0xFF7A2EL, 0xFFD24DL, 0xFFB066L),
            MusicParams(118, 130.81, listOf(0, 3, 5, 6, 10), Waveform.TRIANGLE, Waveform.SAW)),
        World("morphs", 8, "world.morphs", 64, false, WorldMechanic.MORPH,
            0x140A1AL, 0x09050CL, 0xE05CFFL,
            listOf(0xE05CFFL, 0xC07AFFL, 0x7A5CFFL, 0xFF5EE0L, 0xB08CFFL),
            MusicParams(122, 138.59, listOf(0, 2, 4, 6, 9), Waveform.SINE, Waveform.SAW)),
        World("singularity", 9, "world.singularity", 64, false, WorldMechanic.SINGULARITY,
            0x000208L, 0x000004L, 0xC07AFFL,
            listOf(0xC07AFFL, 0x5CC8FFL, 0xE05CFFL, 0xFFFFFFL, 0x9C8CFFL),
            MusicParams(128, 110.0, listOf(0, 1, 4, 7, 8), Waveform.SAW, Waveform.SQUARE))
    )

    const val PER_WORLD = 25
    /**
     * Derived from the table size: 10 worlds times 25 gives 250, so the valid level range grows or
     * shrinks with the list.
     */
    val MAX_LEVEL: Int = all.size * PER_WORLD

    fun forLevel(level: Int): World {
        // Out-of-range input is pulled into 1..MAX_LEVEL, so 0 or a negative level gives the first
        // world and 300 gives the last instead of an index error.
        val clamped = level.coerceIn(1, MAX_LEVEL)
        // Subtracting 1 first keeps level 25 in the first world and moves 26 to the second: (25 -
        // 1) / 25 = 0 and (26 - 1) / 25 = 1; minOf caps the index at the last entry.
        return all[minOf(all.size - 1, (clamped - 1) / PER_WORLD)]
    }
}
