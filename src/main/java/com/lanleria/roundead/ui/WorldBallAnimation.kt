/*
 * Runs an endless per-frame loop that moves a ball inside a ring arena sized from sizePx. Each
 * step updates the caller's pos and vel arrays and publishes the position to ball. Gravity pulls
 * the ball down, its speed is capped, and wall hits reflect it with random restitution and jitter.
 * The function returns at once for sizes under 2 px; otherwise it ends only when the coroutine is
 * cancelled.
 */
package com.lanleria.roundead.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset

import com.lanleria.roundead.game.RingShape
import com.lanleria.roundead.model.World

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

internal suspend fun worldBallAnimation(
    pos: FloatArray,
    vel: FloatArray,
    ball: MutableState<Offset>,
    sizePx: MutableFloatState,
    world: World,
) {
    val s0 = sizePx.floatValue
    // The size is read once, so a later change to sizePx does not rescale a running animation.
    if (s0 < 2f) return
    val cx = s0 / 2f
    val cy = s0 / 2f
    val arena = s0 * 0.36f
    val ballR = s0 * 0.05f

    pos[0] = cx
    pos[1] = cy - arena * 0.40f
    vel[0] = (Random.nextFloat() * 4f - 2f) * arena
    vel[1] = 0f
    ball.value = Offset(pos[0], pos[1])

    var lastNs = 0L
    while (true) {
        // The first frame only records its timestamp, and later steps are capped at 1/30 s so one
        // long frame cannot throw the ball far past the wall.
        withFrameNanos { ns ->
            val dt = if (lastNs == 0L) 0f
                     else ((ns - lastNs) / 1_000_000_000f).coerceAtMost(1f / 30f)
            lastNs = ns
            if (dt <= 0f) return@withFrameNanos

            val g = 7f * arena
            val maxV = 5f * arena
            vel[1] += g * dt
            val sp = hypot(vel[0], vel[1])
            // Both components are scaled to cap the speed, e.g. speed 600 with maxV 500 gives k ≈
            // 0.833.
            if (sp > maxV) {
                val k = maxV / sp
                vel[0] *= k
                vel[1] *= k
            }
            pos[0] += vel[0] * dt
            pos[1] += vel[1] * dt

            val ddx = pos[0] - cx
            val ddy = pos[1] - cy
            val dist = hypot(ddx, ddy)
            val ang = atan2(ddy, ddx)
            // atan2 returns -π..π, and radiusFactor is given the angle shifted into 0..2π.
            val norm = if (ang < 0f) ang + (2 * PI).toFloat() else ang
            // Subtracting ballR keeps the ball's edge, not its centre, at the wall, and the
            // RingShape factor varies this limit with the angle.
            val arenaR = (arena - ballR) * RingShape.radiusFactor(world.sides, world.concave, norm)

            // Bounce off the arena wall with random restitution and a small angular jitter
            if (dist > arenaR) {
                val nx = ddx / max(0.001f, dist)
                val ny = ddy / max(0.001f, dist)
                val d = vel[0] * nx + vel[1] * ny
                val e = 0.82f + Random.nextFloat() * 0.18f
                var rx = vel[0] - (1f + e) * d * nx
                var ry = vel[1] - (1f + e) * d * ny
                val jit = Random.nextFloat() * 0.50f - 0.25f
                val cj = cos(jit); val sj = sin(jit)
                val tx = rx * cj - ry * sj
                val ty = rx * sj + ry * cj
                rx = tx; ry = ty
                val outward = -(rx * nx + ry * ny)
                val minOut = 3.6f * arena
                // The inward speed is raised to at least 3.6 arena units per second, so each
                // bounce sends the ball firmly back inside.
                if (outward < minOut) {
                    val add = -(minOut - outward)
                    rx += add * nx
                    ry += add * ny
                }
                vel[0] = rx; vel[1] = ry
                pos[0] = cx + nx * arenaR
                pos[1] = cy + ny * arenaR
            }

            ball.value = Offset(pos[0], pos[1])
        }
    }
}
