package com.lanleria.roundead.game

/** A ring silhouette: side count and concavity. */
data class ShapeProfile(val sides: Int, val concave: Boolean)
