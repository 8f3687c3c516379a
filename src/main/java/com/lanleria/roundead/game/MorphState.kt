package com.lanleria.roundead.game

/** Shape morph from [a] to [b] at progress [t]. */
data class MorphState(val a: ShapeProfile, val b: ShapeProfile, val t: Float)
