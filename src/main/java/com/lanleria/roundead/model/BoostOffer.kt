/*
 * Serializable offer of one boost stat plus a spawn value; its id reuses the stat's raw string.
 */
package com.lanleria.roundead.model

import kotlinx.serialization.Serializable

@Serializable
data class BoostOffer(val stat: BoostStat, val spawn: Double) {
    val id: String get() = stat.raw
}
