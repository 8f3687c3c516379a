/*
 * Runs an endless per-frame loop for one skin card: each frame advances time, moves the ball and
 * aura state, adds particles, then ages, moves and culls the shared parts list. The loop ends only
 * when its coroutine is cancelled.
 */
package com.lanleria.roundead.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

import com.lanleria.roundead.model.BallSkin
import com.lanleria.roundead.model.TrailStyle

import kotlin.math.cos
import kotlin.random.Random
import kotlin.math.sin

/** Per-card looping demo: moves the ball along a figure-8 path, drives its
 *  aura and emits the skin's signature effect (or a plain trail when the
 *  skin has no ability) so every skin is visibly animated. */
internal suspend fun skinPreviewAnimation(
    wh: MutableState<Offset>,
    skin: BallSkin,
    parts: SnapshotStateList<Spark>,
    fill: Color,
    accent: Color,
    d: Float,
    ball: MutableState<Offset>,
    auraP: MutableState<Float>,
) {
    // Size is read once, so the loop keeps these dimensions for as long as it runs.
    val w = wh.value.x
    val h = wh.value.y
    // Card not measured yet.
    if (w < 2f) return
    var lastNanos = 0L
    var t = 0f
    var frame = 0

    while (true) {
        withFrameNanos { nanos ->
            val dt = if (lastNanos == 0L) {
                0.016f
            } else {
                ((nanos - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
            }
            lastNanos = nanos
            t += dt
            frame++

            // Figure-8 path around the card centre.
            val cx = w / 2f + (w * 0.30f) * cos(t * 2.1f)
            // X and y move at different rates, 2.1 and about 2.73 rad per second, with amplitudes
            // of 30% of the width and 28% of the height.
            val cy = h / 2f + (h * 0.28f) * sin(t * 2.1f * 1.3f)

            ball.value = Offset(cx, cy)
            auraP.value = t

            if (skin.hasAbility) emitSkinFx(skin, parts, cx, cy, frame, fill, accent, d)
            else if (frame % 2 == 0) parts.add(Spark(cx, cy, 0f, 0f, fill, d * 5.5f, 0.5f, 0.42f, false))

            // Integrate particles and reap dead ones.
            var i = 0
            while (i < parts.size) {
                val sp = parts[i]
                sp.age += dt
                if (sp.age >= sp.life) {
                    // Removing shifts the next particle into slot i, so i is not advanced.
                    parts.removeAt(i)
                    continue
                }
                sp.x += sp.vx * dt
                sp.y += sp.vy * dt
                i++
            }
            // Keep at most 90 particles per card, dropping the oldest.
            while (parts.size > 90) parts.removeAt(0)
        }
    }
}

/** One preview particle; the same shape as GameEngine's Particle, in Compose colours. */
internal class Spark(
    var x: Float, var y: Float, var vx: Float, var vy: Float,
    val color: Color, val size: Float, val alpha: Float, val life: Float, val glow: Boolean,
) { var age = 0f }

/** The skin's trail as Sparks, following GameEngine.spawnTrail per TrailStyle (on even frames,
 *  like the engine's trail ticks); [d] is the density, the preview ball's radius is 7 dp. */
internal fun emitSkinFx(
    skin: BallSkin, parts: SnapshotStateList<Spark>, x: Float, y: Float, frame: Int,
    fill: Color, accent: Color, d: Float,
) {
    if (frame % 2 != 0) return
    val r = 7f * d
    fun rnd(a: Float, b: Float) = a + Random.nextFloat() * (b - a)
    fun add(px: Float, py: Float, vx: Float, vy: Float, c: Color, size: Float, a: Float, life: Float, glow: Boolean = false) =
        parts.add(Spark(px, py, vx, vy, c, size, a, life, glow))
    when (skin.trail) {
        TrailStyle.CLASSIC -> add(x, y, 0f, 0f, fill, r * 0.78f, 0.45f, 0.32f)
        TrailStyle.COMET -> add(x, y, 0f, 0f, fill, r * 0.95f, 0.55f, 0.55f, glow = true)
        TrailStyle.SPARKLE -> {
            repeat(2) { add(x + rnd(-6f, 6f) * d, y + rnd(-6f, 6f) * d, 0f, 0f, Color.White, rnd(1.2f, 2.6f) * d, 0.9f, 0.4f, glow = true) }
            add(x, y, 0f, 0f, fill, r * 0.6f, 0.4f, 0.3f)
        }
        TrailStyle.FIRE -> add(x, y, rnd(-6f, 6f) * d, -rnd(14f, 30f) * d,
            hex(listOf(0xFFD24DL, 0xFF7A2EL, 0xFF4D3DL).random()), rnd(2f, 5f) * d, 0.7f, 0.5f, glow = true)
        TrailStyle.ELECTRIC -> add(x + rnd(-4f, 4f) * d, y + rnd(-4f, 4f) * d, 0f, 0f, fill, rnd(1f, 2.4f) * d, 0.95f, 0.22f, glow = true)
        TrailStyle.FROST -> {
            add(x, y, 0f, 0f, hex(0xBEEBFF), r * 0.85f, 0.6f, 0.5f, glow = true)
            add(x + rnd(-5f, 5f) * d, y + rnd(-5f, 5f) * d, 0f, 0f, Color.White, rnd(1f, 2f) * d, 0.85f, 0.35f)
        }
        TrailStyle.RAINBOW -> add(x, y, 0f, 0f, Color.hsv((frame % 60) / 60f * 360f, 0.9f, 1f), r * 0.9f, 0.6f, 0.5f, glow = true)
        TrailStyle.PLASMA -> {
            add(x, y, 0f, 0f, fill, r * 0.95f, 0.7f, 0.45f, glow = true)
            add(x, y, 0f, 0f, Color.White, r * 0.4f, 0.6f, 0.3f, glow = true)
        }
        TrailStyle.GOLD -> {
            add(x, y, 0f, -rnd(4f, 12f) * d, hex(0xFFD24D), r * 0.7f, 0.55f, 0.45f, glow = true)
            add(x + rnd(-6f, 6f) * d, y + rnd(-6f, 6f) * d, 0f, 0f, hex(0xFFF3B0), rnd(1.2f, 2.4f) * d, 0.9f, 0.4f, glow = true)
        }
        TrailStyle.VOID -> add(x, y, rnd(-6f, 6f) * d, rnd(-6f, 6f) * d, listOf(Color.White, accent, fill).random(),
            r * 0.7f, 0.6f, 0.9f, glow = true)
    }
}
