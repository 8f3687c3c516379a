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
import androidx.compose.ui.graphics.toArgb

import com.lanleria.roundead.game.trailParticles
import com.lanleria.roundead.model.BallSkin

import kotlin.math.cos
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
    auraClock: MutableState<Float>,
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
            val x = w / 2f + (w * 0.30f) * cos(t * 2.1f)
            // X and y move at different rates, 2.1 and about 2.73 rad per second, with amplitudes
            // of 30% of the width and 28% of the height.
            val y = h / 2f + (h * 0.28f) * sin(t * 2.1f * 1.3f)

            ball.value = Offset(x, y)
            auraClock.value = t

            if (skin.hasAbility) emitSkinFx(skin, parts, x, y, frame, fill, accent, d)
            else if (frame % 2 == 0) parts.add(Spark(x, y, 0f, 0f, fill, d * 5.5f, 0.5f, 0.42f, false))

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

/** The skin's trail as Sparks, from the game's own [trailParticles] (on even frames, like the
 *  engine's trail ticks); [d] is the density, the preview ball's radius is 7 dp. */
internal fun emitSkinFx(
    skin: BallSkin, parts: SnapshotStateList<Spark>, x: Float, y: Float, frame: Int,
    fill: Color, accent: Color, d: Float,
) {
    if (frame % 2 != 0) return
    trailParticles(skin.trail, x, y, 7f * d, d, frame, fill.toArgb(), accent.toArgb()) {
        px, py, vx, vy, c, size, a, life, glow -> parts.add(Spark(px, py, vx, vy, Color(c), size, a, life, glow))
    }
}
