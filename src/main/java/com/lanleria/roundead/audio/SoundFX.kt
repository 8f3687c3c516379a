/*
 * Synthesises seven short sound effects as 16-bit mono 44.1 kHz WAV files in the cache directory
 * and plays them through one SoundPool capped at eight streams. Each effect is rendered and loaded
 * during construction, in field order after pool, so pool must stay declared above the sound
 * fields. play skips sounds when disabled or when their load failed.
 */
package com.lanleria.roundead.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sin

/**
 * Короткие SFX через SoundPool.
 * Звуки синтезируются сэмплами и кэшируются в cacheDir (WAV).
 */
class SoundFX(context: Context) {

    private val sr = 44_100
    private val pool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    // Id загруженных в SoundPool звуков; 0 — загрузка не удалась.
    private val _hit = load(context, "hit", 420.0, 300.0, 0.05, Waveform.TRIANGLE, 0.10)
    private val _ring = load(context, "ring", 520.0, 880.0, 0.16, Waveform.TRIANGLE, 0.26)
    private val _crit = load(context, "crit", 720.0, 1320.0, 0.20, Waveform.SAW, 0.24)
    private val _upgrade = load(context, "upgrade", 660.0, 990.0, 0.18, Waveform.SINE, 0.26)
    /**
     * Example: prestige sweeps 440 to 1318 Hz over 0.6 s, which is 26,460 samples.
     */
    private val _prestige = load(context, "prestige", 440.0, 1318.0, 0.6, Waveform.TRIANGLE, 0.30)
    private val _reward = load(context, "reward", 880.0, 1318.0, 0.4, Waveform.TRIANGLE, 0.30)
    private val _tap = load(context, "tap", 880.0, 880.0, 0.05, Waveform.SINE, 0.14)

    var enabled: Boolean = true

    fun hit() = play(_hit)
    fun ring() = play(_ring)
    fun crit() = play(_crit)
    fun upgrade() = play(_upgrade)
    fun prestige() = play(_prestige)
    fun reward() = play(_reward)
    fun tap() = play(_tap)

    private fun play(id: Int) {
        if (!enabled || id == 0) return
        // Full volume on both channels, priority 1, no looping, normal playback rate.
        pool.play(id, 1f, 1f, 1, 0, 1f)
    }

    private fun load(ctx: Context, name: String, f0: Double, f1: Double,
                     dur: Double, wave: Waveform, gain: Double): Int {
        return try {
            val file = File(ctx.cacheDir, "sfx_$name.wav")
            // An existing cached file is reused as is, so changed synthesis parameters only take
            // effect after the cache is cleared.
            if (!file.exists()) writeWav(file, render(f0, f1, dur, wave, gain))
            pool.load(file.absolutePath, 1)
        } catch (_: Exception) { 0 }
    }

    private fun render(f0: Double, f1: Double, dur: Double,
                       wave: Waveform, gain: Double): ShortArray {
        // Sample count from duration, e.g. 0.05 s gives 2205 samples.
        val n = (sr * dur).toInt()
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            val u = i.toDouble() / n
            // Frequency glides linearly from f0 to f1 as u runs from 0 to 1. The envelope decays
            // to e^-4, about 1.8% of its start, by the last sample.
            val f = f0 + (f1 - f0) * u
            val env = exp(-u * 4.0)
            // The wrapped phase in [0, 2π) lets SAW map it straight to -1..1 and SQUARE split it
            // at π.
            val p = phase % (2 * PI)
            val v = when (wave) {
                Waveform.SINE -> sin(p)
                Waveform.SAW -> (p / PI) - 1.0
                Waveform.SQUARE -> if (p < PI) 1.0 else -1.0
                // asin(sin p) folds the sine into a linear ramp between ±π/2, and 2/π scales that
                // to ±1.
                Waveform.TRIANGLE -> (2.0 / PI) * asin(sin(p))
            }
            // Peaks stay at or below gain times full scale, at most 0.30 here, so the clamp does
            // not trigger for these effects.
            out[i] = (v * env * gain * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
            // Phase accumulates from the current frequency, which keeps the sweep continuous with
            // no jumps between samples.
            phase += 2 * PI * f / sr
        }
        return out
    }

    private fun writeWav(file: File, samples: ShortArray) {
        val byteRate = sr * 2
        val dataBytes = samples.size * 2
        FileOutputStream(file).use { o ->
            o.write("RIFF".toByteArray())
            // RIFF size is the 36 header bytes after this field plus the sample data.
            writeLE(o, 36 + dataBytes, 4)
            o.write("WAVE".toByteArray())
            o.write("fmt ".toByteArray())
            // fmt chunk: 16 bytes long, PCM format 1, one channel, sample rate, byte rate, 2-byte
            // block align, 16 bits per sample.
            writeLE(o, 16, 4)
            writeLE(o, 1, 2)
            writeLE(o, 1, 2)
            writeLE(o, sr, 4)
            writeLE(o, byteRate, 4)
            writeLE(o, 2, 2)
            writeLE(o, 16, 2)
            o.write("data".toByteArray())
            writeLE(o, dataBytes, 4)
            val bytes = ByteArray(dataBytes)
            for (i in samples.indices) {
                val v = samples[i].toInt()
                // Each sample is written little-endian, low byte first.
                bytes[i * 2] = (v and 0xFF).toByte()
                bytes[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
            }
            o.write(bytes)
        }
    }

    private fun writeLE(o: FileOutputStream, value: Int, bytes: Int) {
        for (i in 0 until bytes) o.write((value shr (8 * i)) and 0xFF)
    }
}
