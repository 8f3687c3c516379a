package com.lanleria.roundead.ui

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.lanleria.roundead.model.Skins
import com.lanleria.roundead.model.Worlds
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's skin preview and the map's world ball, run frame by frame on a test clock. */
@RunWith(RobolectricTestRunner::class)
class PreviewAnimationTest {
    /** Gives [frames] frames 16 ms apart, then ends the endless loop by cancelling it. It all runs
     *  in a snapshot of its own, dropped afterwards, so no Compose state written outside a screen
     *  is left for later screen tests. */
    private fun frames(frames: Int, loop: suspend () -> Unit, check: () -> Unit) {
        val clock = object : MonotonicFrameClock {
            var n = 0
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                if (++n > frames) throw CancellationException()
                return onFrame(n * 16_000_000L)
            }
        }
        val snapshot = Snapshot.takeMutableSnapshot()
        try {
            snapshot.enter {
                runBlocking { try { withContext(clock) { loop() } } catch (_: CancellationException) {} }
                check()
            }
        } finally { snapshot.dispose() }
    }

    @Test fun skinPreviewEmitsTheTrailOfItsStyleAndReapsOldSparks() {
        val ball = mutableStateOf(Offset.Zero)
        for (id in listOf("ember", "frostking")) {
            val parts = mutableStateListOf<Spark>()
            frames(60, {
                skinPreviewAnimation(mutableStateOf(Offset(300f, 200f)), Skins.by(id), parts,
                    Color.Red, Color.Yellow, 2f, ball, mutableStateOf(0f))
            }) {
                assertTrue(id, parts.isNotEmpty() && parts.size <= 90)
                // Sparks older than their life are gone, and the ball stays inside the card.
                assertTrue(parts.all { it.age < it.life })
                assertTrue(ball.value.x in 0f..300f && ball.value.y in 0f..200f)
            }
        }
    }

    @Test fun worldBallStaysInsideItsArena() {
        val size = 400f
        val ball = mutableStateOf(Offset.Zero)
        val world = Worlds.all.first { it.sides > 0 }
        frames(600, {
            worldBallAnimation(FloatArray(2), FloatArray(2), ball, mutableFloatStateOf(size), world)
        }) {
            val r = Math.hypot((ball.value.x - size / 2).toDouble(), (ball.value.y - size / 2).toDouble())
            assertTrue(r <= size * 0.36 + 1)
            assertEquals(false, ball.value == Offset.Zero)
        }
    }
}
