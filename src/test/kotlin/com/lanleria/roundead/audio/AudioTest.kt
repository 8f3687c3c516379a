/*
 * Tests the audio layer in two parts. MusicSynthTest renders a song with no audio thread, driving
 * the synth's private request handler and mixer through reflection. AudioTest, under Robolectric,
 * checks that sound effects and haptics do nothing while disabled and play once enabled. The synth
 * checks compare whole buffers sample for sample, so they depend on the mixer giving identical
 * output for a given seed.
 */
package com.lanleria.roundead.audio

import android.content.Context
import android.media.SoundPool
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.lanleria.roundead.model.Worlds
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Has no runner annotation, so it runs as plain JUnit.
 */
class MusicSynthTest {
    /** Renders [chunks] chunks of a song through the synth's own sequencer and mixer. */
    private fun render(seed: ULong, enabled: Boolean = true, chunks: Int = 40): FloatArray {
        val s = MusicSynth().apply { this.enabled = enabled }
        val c = MusicSynth::class.java
        // Marked as running, play() only queues the song; the chunks are drawn here instead.
        c.getDeclaredField("running").apply { isAccessible = true }.setBoolean(s, true)
        s.play(Worlds.all[0].music, seed)
        // The pending request is read out of the req atomic reference and passed to applyReq,
        // which is found by name among the declared methods.
        val req = (c.getDeclaredField("req").apply { isAccessible = true }.get(s) as AtomicReference<*>).get()
        c.declaredMethods.first { it.name == "applyReq" }.apply { isAccessible = true }.invoke(s, req)
        val fill = c.getDeclaredMethod("fill", FloatArray::class.java).apply { isAccessible = true }
        // Each fill call overwrites the same 4096-sample buffer, which is then copied to offset
        // chunk times 4096. Forty chunks give 163,840 samples.
        val buf = FloatArray(4096)
        return FloatArray(4096 * chunks).also { out -> repeat(chunks) { fill.invoke(s, buf); buf.copyInto(out, it * 4096) } }
    }

    @Test fun synthRendersAudibleSeededMusicAndSilenceWhenDisabled() {
        val a = render(42uL)
        // Audible means at least one sample above 0.05 in magnitude, with none outside -1 to 1.
        // The same seed must reproduce the buffer exactly (tolerance 0), another seed must differ,
        // and a disabled synth must write only zeros.
        assertTrue(a.maxOf { abs(it) } > 0.05f)
        assertTrue(a.all { it in -1f..1f })
        assertArrayEquals(a, render(42uL), 0f)
        assertFalse(a.contentEquals(render(43uL)))
        assertTrue(render(42uL, enabled = false).all { it == 0f })
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun effectsAndHapticsStayQuietWhenDisabled() {
        val sfx = SoundFX(ctx)
        val pool = SoundFX::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sfx) as SoundPool
        // Constructing SoundFX leaves this file in the cache at once. At 44,100 samples a second,
        // 0.4 s is 17,640 samples, or 35,280 bytes, and 35,324 with the header.
        val wav = File(ctx.cacheDir, "sfx_reward.wav")
        // 0.4 s of mono 16-bit samples after the 44-byte header.
        assertEquals(44L + 2 * 17_640, wav.length())
        // Disabled, reward plays nothing; enabled, the same call plays the file's path.
        sfx.enabled = false; sfx.reward()
        assertFalse(shadowOf(pool).wasPathPlayed(wav.path))
        sfx.enabled = true; sfx.reward()
        assertTrue(shadowOf(pool).wasPathPlayed(wav.path))

        val haptics = Haptics(ctx)
        val vib = shadowOf(ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // big vibrates only when enabled, and then for 40 ms.
        haptics.enabled = false; haptics.big()
        assertFalse(vib.isVibrating)
        haptics.enabled = true; haptics.big()
        assertTrue(vib.isVibrating); assertEquals(40L, vib.milliseconds)
    }
}
