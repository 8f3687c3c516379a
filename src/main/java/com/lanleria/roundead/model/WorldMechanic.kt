package com.lanleria.roundead.model

/** Dünya mekaniği. */
enum class WorldMechanic { CLASSIC, SPIKES, ROTATING, SEGMENTED, MORPH, SINGULARITY }
