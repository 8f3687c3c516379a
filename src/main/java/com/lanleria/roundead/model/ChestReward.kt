/*
 * Immutable result of opening one chest: its tier, diamond amount and card ids.
 */
package com.lanleria.roundead.model

data class ChestReward(
    val tier: ChestTier,
    val diamonds: Int,
    val cardIDs: List<String>
)
