package com.lanleria.roundead.model

import kotlin.random.Random

/**
 * Catalog of pickable profile icons and colors, plus UserID generation.
 * All icons are emoji.
 */
object ProfileCatalog {
    val icons: List<String> = listOf(
        "\uD83D\uDE42", "\u26A1", "\uD83D\uDC07", "\uD83D\uDC51", "\uD83D\uDD25", // 🙂 ⚡ 🐇 👑 🔥
        "\u2B50", "\uD83D\uDC31", "\uD83C\uDF40", "\uD83C\uDF19", "\uD83C\uDFAE",   // ⭐ 🐱 🍀 🌙 🎮
        "\uD83D\uDC8E", "\uD83D\uDC3E", "\uD83D\uDC26", "\uD83D\uDC1E",             // 💎 🐾 🐦 🐞
        "\uD83D\uDC22", "\u2744\uFE0F"                                            // 🐢 ❄️
    )

    // 10 vibrant profile colors (RGB)
    val colors: List<Long> = listOf(
        0x39FF88L, // neon green
        0x4DD0FFL, // cyan
        0xFFC93CL, // saffron
        0xFF5E8AL, // pink
        0xC07AFFL, // violet
        0xFF9E2EL, // orange
        0x35E6A0L, // spring green
        0xFF5FD2L, // rose
        0x7AE0FFL, // sky
        0x9CFF2EL  // lime
    )

    /**
     * The double modulo keeps negative indices in range, so with 16 icons, icon(-1) is index 15.
     */
    fun icon(i: Int): String = icons[((i % icons.size) + icons.size) % icons.size]
    fun color(i: Int): Long = colors[((i % colors.size) + colors.size) % colors.size]

    /** Generates a UserID like "RD-7K2M9X4P". */
    fun newUserID(): String {
        // There are 32 symbols, excluding I, O, 0 and 1. Eight picks give 32^8 ids, and uniqueness
        // is never checked.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return "RD-" + (0 until 8).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }
}
