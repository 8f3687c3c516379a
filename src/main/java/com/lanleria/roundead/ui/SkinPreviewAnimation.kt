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
