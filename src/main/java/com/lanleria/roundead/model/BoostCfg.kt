/*
 * Boost timing constants, written as products of 60, and the cap of two offers.
 */
package com.lanleria.roundead.model

object BoostCfg {
    const val SPAWN_COOLDOWN: Double = 60.0 * 60.0
    const val BOOST_DURATION: Double = 10.0 * 60.0
    const val OFFER_WINDOW: Double = 15.0 * 60.0
    const val MAX_OFFERS = 2
}
