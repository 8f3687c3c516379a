/*
 * Immutable scored entry with a display name, icon and tint, flagged when it belongs to the
 * player.
 */
package com.lanleria.roundead.model

data class LeaderEntry(
    val id: Int,
    val name: String,
    val icon: String,
    val tint: Long,
    val score: Int,
    val isPlayer: Boolean
)
