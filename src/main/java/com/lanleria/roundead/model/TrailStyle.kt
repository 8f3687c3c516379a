/*
 * Trail styles for ball skins, each paired with its lowercase name in raw.
 */
package com.lanleria.roundead.model

/** Top izi stilleri. */
enum class TrailStyle(val raw: String) {
    CLASSIC("classic"), COMET("comet"), SPARKLE("sparkle"), FIRE("fire"), ELECTRIC("electric"),
    FROST("frost"), RAINBOW("rainbow"), PLASMA("plasma"), GOLD("gold"), VOID("void"),
}
