package com.lanleria.roundead.game

import android.graphics.Color
import com.lanleria.roundead.model.TrailStyle
import kotlin.random.Random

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

/**
 * One tick of a ball's trail in [style] at ([x], [y]): [ballRadius] and [density] in pixels, the
 * tick number [frameTick] (it paces the rainbow), the ball's colour [col] and the skin's [accent].
 * Each particle goes to [add] as (x, y, vx, vy, colour, radius, alpha, life, glow). The game's
 * balls and the shop's skin previews both draw their trails from it.
 */
fun trailParticles(
    style: TrailStyle, x: Float, y: Float, ballRadius: Float, density: Float, frameTick: Int, col: Int, accent: Int,
    add: (Float, Float, Float, Float, Int, Float, Float, Float, Boolean) -> Unit,
) {
    fun rnd(lo: Float, hi: Float) = lo + Random.nextFloat() * (hi - lo)
    fun addParticle(x: Float, y: Float, vx: Float, vy: Float, color: Int, r0: Float, a0: Float, life: Float, glow: Boolean = false) =
        add(x, y, vx, vy, color, r0, a0, life, glow)
    when (style) {
        TrailStyle.CLASSIC -> addParticle(x, y, 0f, 0f, col, ballRadius * 0.78f, 0.45f, 0.32f)
        TrailStyle.COMET -> addParticle(x, y, 0f, 0f, col, ballRadius * 0.95f, 0.55f, 0.55f, glow = true)
        TrailStyle.SPARKLE -> {
            repeat(2) { addParticle(x + rnd(-6f, 6f) * density, y + rnd(-6f, 6f) * density,
                0f, 0f, Color.WHITE, rnd(1.2f, 2.6f) * density, 0.9f, 0.4f, glow = true) }
            addParticle(x, y, 0f, 0f, col, ballRadius * 0.6f, 0.4f, 0.3f)
        }
        TrailStyle.FIRE -> addParticle(x, y, rnd(-6f, 6f) * density, -rnd(14f, 30f) * density,
            rgbToArgb(listOf(0xFFD24DL, 0xFF7A2EL, 0xFF4D3DL).random()), rnd(2f, 5f) * density, 0.7f, 0.5f, glow = true)
        TrailStyle.ELECTRIC -> addParticle(x + rnd(-4f, 4f) * density, y + rnd(-4f, 4f) * density,
            0f, 0f, col, rnd(1f, 2.4f) * density, 0.95f, 0.22f, glow = true)
        TrailStyle.FROST -> {
            addParticle(x, y, 0f, 0f, rgbToArgb(0xBEEBFFL), ballRadius * 0.85f, 0.6f, 0.5f, glow = true)
            addParticle(x + rnd(-5f, 5f) * density, y + rnd(-5f, 5f) * density,
                0f, 0f, Color.WHITE, rnd(1f, 2f) * density, 0.85f, 0.35f)
        }
        TrailStyle.RAINBOW -> {
            // The hue cycles every 60 ticks. Trails spawn on even ticks only, so each cycle
            // has 30 samples.
            val hue = (frameTick % 60) / 60f * 360f
            addParticle(x, y, 0f, 0f, Color.HSVToColor(floatArrayOf(hue, 0.9f, 1f)), ballRadius * 0.9f, 0.6f, 0.5f, glow = true)
        }
        TrailStyle.PLASMA -> {
            addParticle(x, y, 0f, 0f, col, ballRadius * 0.95f, 0.7f, 0.45f, glow = true)
            addParticle(x, y, 0f, 0f, Color.WHITE, ballRadius * 0.4f, 0.6f, 0.3f, glow = true)
        }
        TrailStyle.GOLD -> {
            addParticle(x, y, 0f, -rnd(4f, 12f) * density, rgbToArgb(0xFFD24DL), ballRadius * 0.7f, 0.55f, 0.45f, glow = true)
            addParticle(x + rnd(-6f, 6f) * density, y + rnd(-6f, 6f) * density,
                0f, 0f, rgbToArgb(0xFFF3B0L), rnd(1.2f, 2.4f) * density, 0.9f, 0.4f, glow = true)
        }
        TrailStyle.VOID -> {
            addParticle(x, y, rnd(-6f, 6f) * density, rnd(-6f, 6f) * density,
                listOf(Color.WHITE, accent, col).random(), ballRadius * 0.7f, 0.6f, 0.9f, glow = true)
        }
    }
}
