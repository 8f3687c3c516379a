package com.lanleria.roundead.game

import android.graphics.Color

/** Linear blend between two colors by fraction t ∈ [0, 1]; the result is opaque. */
fun blendArgb(a: Int, b: Int, t: Float): Int {
    val f = t.coerceIn(0f, 1f)
    val r = Color.red(a) + (Color.red(b) - Color.red(a)) * f
    val g = Color.green(a) + (Color.green(b) - Color.green(a)) * f
    val blue = Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f
    // Input alpha is ignored and channels truncate: red 0 to 255 at t = 0.5 gives 127.
    return Color.argb(255, r.toInt(), g.toInt(), blue.toInt())
}

/** [c] with its alpha set to [a] ∈ [0, 1]. */
fun withAlpha(c: Int, a: Float): Int {
    val alpha = (a.coerceIn(0f, 1f) * 255).toInt()
    return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c))
}

/** Converts a 0xRRGGBB long to an opaque ARGB int. */
fun rgbToArgb(hex: Long): Int {
    // Bits above 24 are dropped, so any alpha in hex is replaced.
    val rgb = (hex and 0xFFFFFF).toInt()
    return 0xFF000000.toInt() or rgb
}
