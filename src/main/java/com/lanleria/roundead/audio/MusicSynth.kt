/*
 * Renders seed-driven procedural stereo music on one daemon thread that streams float PCM chunks
 * to an AudioTrack. play only stores a request, and the render loop picks it up between chunks;
 * applyReq then has buildSong derive the scale, waveforms, tempo, key and chord roots from the
 * seed, and restarts the sequencer. Inside fill, each frame moves a step clock forward. At each
 * step boundary advanceStep triggers voices according to the current section's layer mask, and at
 * each pattern end advancePattern moves through the arrangement and regenerates the melody. The
 * render thread owns all playback state, while the public methods touch only the volatile flags,
 * the atomic request and enabled. Master, arrangement and gate gains are smoothed per sample, so
 * stop, pause and section changes ramp instead of jumping.
 */
package com.lanleria.roundead.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.lanleria.roundead.core.SeededRNG
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Procedural, arrangement-driven music engine, rendered sample by sample on one
 * background thread into a streaming [AudioTrack].
 *
 * A song is a list of sections, each enabling a set of layers: kick, snare, hat,
 * bass, sub, lead, harmony, arpeggio and pad. The first section plays once, the
 * rest loop. Menu music uses a separate, calmer arrangement. Scale, waveforms,
 * tempo, key and melody are all derived from the song seed.
 *
 * Purely procedural (no audio assets). Renders silence when disabled. [prewarm]
 * starts the render thread ahead of the first [play].
 */
class MusicSynth {

    // ---------- audio plumbing ----------
    @Volatile private var running = false
    /**
     * Set once a request has been applied and cleared by stop; fill drives the master gain toward
     * zero while it is false, and applyReq uses it to ignore a repeat of the song already playing.
     */
    @Volatile private var playingFlag = false
    /**
     * Only changes the master target, so the sequencer keeps advancing while paused and resume
     * continues from wherever the song has reached.
     */
    @Volatile private var paused = false
    /**
     * Pending song request, taken and cleared in one step by the render loop at the next chunk
     * boundary, so a newer request made meanwhile is kept.
     */
    private val req = AtomicReference<Req?>(null)
    private var thread: Thread? = null

    /**
     * Kept as a Double so step and phase arithmetic stays floating point; it is converted to Int
     * only for the AudioTrack format.
     */
    private val sampleRate = 44100.0
    /**
     * 64 sixteenth-note steps, which is four bars of 16; melodyIdx, melodyOct and chordRoot are
     * sized by it.
     */
    private val patternSteps = 64      // steps per pattern (16 beats * 4 steps)
    /**
     * Frames per write. Requests and the master target are read once per chunk, so changes land
     * within 2048 / 44100 ≈ 46 ms.
     */
    private val chunkFrames = 2048

    /**
     * Read by fill at the start of each chunk; false fades the output to silence while the thread
     * keeps writing.
     */
    var enabled = true

    // ---------- layer bit flags ----------
    private object Lyr { const val KICK=1; const val SNARE=2; const val HAT=4; const val BASS=8; const val SUB=16; const val LEAD=32; const val HARMONY=64; const val ARP=128; const val PAD=256 }

    // ---------- playback state ----------
    private class Req(val p: MusicParams, val seed: ULong, val calm: Boolean)
    /**
     * patterns counts 64-step patterns, intensity shapes melody density and hat rate, layers is a
     * Lyr bitmask, once limits a section to the first pass, and fadeIn/fadeOut pick the arrTarget
     * ramp.
     */
    private class Section(val name: String, val patterns: Int, val intensity: Double, val layers: Int,
                          val once: Boolean, val fadeIn: Boolean, val fadeOut: Boolean)
    /**
     * Fallback with no layers and zero intensity, used while the arrangement is still empty, so
     * every has() check is false before the first request.
     */
    private val silent = Section("silent", 1, 0.0, 0, false, false, false)
    private val section: Section get() = arrangement.getOrElse(sectionIdx) { silent }
    private fun has(l: Int) = (section.layers and l) != 0

    private var arrangement: List<Section> = emptyList()
    /**
     * Index that advancePattern wraps back to once it runs past the last section.
     */
    private var loopStart = 0
    private var sectionIdx = 0
    private var patternInSection = 0
    /**
     * Cleared on the first wrap, after which sections marked once are skipped.
     */
    private var firstPass = true
    private var arrGain = 1.0
    private var arrTarget = 1.0
    private var step = 0
    /**
     * Fractional sample position inside the current step; fill carries the remainder over instead
     * of resetting it.
     */
    private var sampleInStep = 0.0
    /**
     * Default is a sixteenth note at 60 BPM: 60 / 60 / 4 × 44100 = 11025.
     */
    private var samplesPerStep = 11025.0
    private var baseTempo = 102.0
    private var transposedRoot = 130.81
    /**
     * Index into scale per step, later wrapped by scaleSemi.
     */
    private val melodyIdx = IntArray(patternSteps) { -1 }           // -1 = rest
    /**
     * Octave offset passed to note: 1 normally, 2 for a lifted note.
     */
    private val melodyOct = IntArray(patternSteps) { 1 }
    private val chordRoot = IntArray(patternSteps)                  // scale degree of the chord per step-group
    /**
     * Mixed into the melody seed so each regeneration draws a different line from the same song
     * seed.
     */
    private var melodyGen = 0
    /**
     * Stack numbers for chordTone, giving root, third, fifth, third in scale-degree terms.
     */
    private val arpSeq = intArrayOf(0, 1, 2, 1)
    private var arpPos = 0
    private var scale = intArrayOf(0, 3, 5, 7, 10)
    /**
     * Together with curCalm, identifies the current song for the repeat check in applyReq.
     */
    private var curSeed = 0uL
    private var curCalm = false
    private var leadWave = Waveform.TRIANGLE
    private var bassWave = Waveform.TRIANGLE

    // ---------- master ----------
    private var masterGain = 0.0
    private var calm = false
    /**
     * Extra output attenuation for calm music, applied in fill's outGain.
     */
    private var busGain = 1.0

    // ---------- voice state ----------
    private var leadPhase = 0.0; private var leadFreq = 440.0; private var leadSamp = 1e9; private var leadActive = false
    /**
     * Each *Samp counts samples since its voice was last triggered; 1e9 drives its exp envelope to
     * about zero, so a voice is silent until its first trigger.
     */
    private var harmonyPhase = 0.0; private var harmonyFreq = 440.0; private var harmonySamp = 1e9; private var harmonyActive = false
    private var bassPhase = 0.0; private var bassFreq = 110.0; private var bassSamp = 1e9
    private var arpPhase = 0.0; private var arpFreq = 440.0; private var arpSamp = 1e9; private var arpActive = false; private var arpPanRight = false
    /**
     * subGate follows subTarget smoothly so the sub layer fades in and out instead of cutting.
     */
    private var subPhase = 0.0; private var subFreq = 55.0; private var subSamp = 1e9; private var subGate = 0.0; private var subTarget = 0.0
    private val padPhase = doubleArrayOf(0.0, 0.0, 0.0); private val padFreq = doubleArrayOf(0.0, 0.0, 0.0)
    private var padSamp = 1e9; private var padGate = 0.0; private var padTarget = 0.0
    private var kickPhase = 0.0; private var kickSamp = 1e9
    private var snarePhase = 0.0; private var snareSamp = 1e9
    private var hatSamp = 1e9
    /**
     * Seed state of the integer noise generator shared by hat and snare.
     */
    private var noiseState = 0x1234567

    // ---------- constant pans ----------
    private fun pan(p: Double): Pair<Double, Double> { val x = (p + 1.0) * 0.25 * Math.PI; return Pair(cos(x), sin(x)) }
    /**
     * Equals cos(π/4), the gain pan(0.0) would give, used for centred sources.
     */
    private val cG = 0.7071
    /**
     * pan maps −1..1 to an angle 0..π/2 and returns (cos, sin), a constant-power law since cos² +
     * sin² = 1. For −0.32 the angle is 0.17π, giving left ≈ 0.86 and right ≈ 0.51.
     */
    private val harmG = pan(-0.32)
    private val padG = listOf(pan(0.0), pan(-0.6), pan(0.6))
    /**
     * Detune factors for the three pad voices; the small offsets make them beat slowly against
     * each other.
     */
    private val padDetune = doubleArrayOf(1.0, 0.996, 1.005)
    /**
     * The arp alternates between these two positions on successive plucks.
     */
    private val arpGL = pan(-0.5); private val arpGR = pan(0.5)

    /**
     * Sets of semitone offsets from the root, each with five to seven notes; buildSong picks one
     * per song.
     */
    private val scalePalette = arrayOf(
        intArrayOf(0,3,5,7,10), intArrayOf(0,2,4,7,9), intArrayOf(0,2,3,5,7,9,10), intArrayOf(0,1,3,5,7,8,10),
        intArrayOf(0,2,4,6,7,9,11), intArrayOf(0,2,4,5,7,9,10), intArrayOf(0,2,3,5,7,8,11), intArrayOf(0,2,3,5,7,8,10),
        intArrayOf(0,1,4,5,7,8,11), intArrayOf(0,3,5,6,7,10), intArrayOf(0,2,4,7,9,11))
    private val wavePalette = arrayOf(Waveform.SINE, Waveform.TRIANGLE, Waveform.SAW, Waveform.SQUARE)

    /** The game arrangement — the intro plays once, the remaining sections loop. */
    private val gameForm = listOf(
        Section("intro", 2, 0.42, Lyr.BASS or Lyr.SUB or Lyr.LEAD or Lyr.PAD, true, true, false),
        Section("build", 1, 0.50, Lyr.HAT or Lyr.BASS or Lyr.SUB or Lyr.PAD, false, false, false),
        Section("dropA", 2, 0.85, Lyr.KICK or Lyr.SNARE or Lyr.HAT or Lyr.BASS or Lyr.LEAD or Lyr.ARP, false, false, false),
        Section("break", 1, 0.45, Lyr.HAT or Lyr.SUB or Lyr.LEAD or Lyr.PAD, false, false, false),
        Section("dropB", 2, 1.00, Lyr.KICK or Lyr.SNARE or Lyr.HAT or Lyr.BASS or Lyr.LEAD or Lyr.HARMONY or Lyr.ARP or Lyr.PAD or Lyr.SUB, false, false, false),
        Section("outro", 1, 0.30, Lyr.SUB or Lyr.LEAD or Lyr.PAD, false, false, true),
    )

    /** Menu arrangement — unhurried. */
    private val calmForm = listOf(
        Section("intro", 2, 0.20, Lyr.LEAD or Lyr.PAD, true, true, false),
        Section("calmA", 2, 0.35, Lyr.BASS or Lyr.SUB or Lyr.LEAD or Lyr.PAD, false, false, false),
        Section("calmB", 2, 0.50, Lyr.BASS or Lyr.LEAD or Lyr.HARMONY or Lyr.PAD, false, false, false),
        Section("calmOut", 1, 0.25, Lyr.LEAD or Lyr.PAD, false, false, true),
    )

    // =============================================================
    // Public API
    // =============================================================
    fun prewarm() { startThread() }

    /**
     * A newer call replaces any request not yet applied. startThread does nothing once the thread
     * is running.
     */
    fun play(music: MusicParams, seed: ULong, calm: Boolean = false) {
        req.set(Req(music, seed, calm))
        startThread()
    }
    fun suspend() { paused = true }
    fun resume() { paused = false }
    /**
     * Only fades out; the render thread keeps running and writes silence. A request not yet
     * applied is dropped with it.
     */
    fun stop() { req.set(null); playingFlag = false }

    /**
     * Guarded by running, so only the first call creates a render thread.
     */
    private fun startThread() {
        if (running) return
        running = true
        thread = Thread { renderLoop() }.apply { isDaemon = true; start() }
    }

    // =============================================================
    // Render
    // =============================================================
    private fun renderLoop() {
        val minBuf = AudioTrack.getMinBufferSize(sampleRate.toInt(), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
        // The buffer size is at least one chunk: 2048 frames × 2 channels × 4 bytes = 16384.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(sampleRate.toInt())
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build())
            .setBufferSizeInBytes(max(minBuf, chunkFrames * 16))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()
        // The chunk holds 2048 interleaved stereo frames, so the buffer has 4096 floats.
        val n = chunkFrames * 2
        val buf = FloatArray(n)
        // The blocking write paces this loop to the playback rate.
        while (running) {
            // Takes and clears the request in one step, so a request that arrives during fill
            // waits for the next chunk.
            val r = req.getAndSet(null)
            if (r != null) applyReq(r)
            fill(buf)
            track.write(buf, 0, n, AudioTrack.WRITE_BLOCKING)
        }
        // Any exception from stopping or releasing the track is ignored.
        try {
            track.stop()
            track.release()
        } catch (_: Exception) {
        }
    }

    private fun applyReq(r: Req) {
        // A repeat while playing does not restart the song. After stop clears playingFlag, the
        // same song starts again from the top.
        if (playingFlag && curSeed == r.seed && curCalm == r.calm) return   // already this song
        // calm must be set before buildSong, since both it and buildMelody read it.
        curSeed = r.seed; curCalm = r.calm; calm = r.calm
        busGain = if (calm) 0.85 else 1.0
        buildSong(r.p, r.seed)
        // start the arrangement fresh
        step = 0; sampleInStep = 0.0; arpPos = 0
        // Pushing every envelope counter to 1e9 silences tails left over from the previous song.
        leadSamp = 1e9; bassSamp = 1e9; kickSamp = 1e9; hatSamp = 1e9; snareSamp = 1e9
        harmonySamp = 1e9; arpSamp = 1e9; subSamp = 1e9; padSamp = 1e9
        padGate = 0.0; subGate = 0.0
        // Starts at the same 0.15 that advanceStep sets as the fade-in target, so the ramp has no
        // jump.
        arrGain = if (section.fadeIn) 0.15 else 1.0
        // fill calls advanceStep only when a step boundary is crossed, so step 0 is triggered
        // here.
        advanceStep()
        playingFlag = true
    }

    private fun buildSong(p: MusicParams, seed: ULong) {
        // A zero seed is replaced by a fixed constant; buildMelody does the same.
        val s = if (seed == 0uL) 0xA5A5A5uL else seed
        // The draws below happen in a fixed order, so reordering them changes the song produced by
        // every seed.
        val rng = SeededRNG(s)
        scale = scalePalette[rng.nextInt(0, scalePalette.size)]
        leadWave = wavePalette[rng.nextInt(0, wavePalette.size)]
        bassWave = wavePalette[rng.nextInt(0, wavePalette.size)]
        baseTempo = if (calm) rng.nextDouble(58.0, 86.0) else rng.nextDouble(96.0, 150.0)
        // Samples per sixteenth note. For example, 120 BPM gives 60 / 120 / 4 = 0.125 s, or 5512.5
        // samples.
        samplesPerStep = (60.0 / baseTempo / 4.0) * sampleRate

        val semis = rng.nextInt(-5, 8)
        val oct = if (rng.nextDouble() < 0.3) 1 else 0
        // For example, semis = 7 and oct = 0 multiply rootHz by 2^(7/12) ≈ 1.498.
        transposedRoot = p.rootHz * 2.0.pow(semis / 12.0 + oct)

        // chord progression — 4 roots cycled over the 16 beats
        val roots = intArrayOf(0, rng.nextInt(0, scale.size), rng.nextInt(0, scale.size), rng.nextInt(0, scale.size))
        // One chord per bar of 16 steps, with the first chord always on degree 0. For example,
        // step 20 gives 20 / 16 = 1 and uses roots[1].
        val chunk = patternSteps / 4
        for (i in 0 until patternSteps) chordRoot[i] = roots[(i / chunk) % 4]

        arrangement = if (calm) calmForm else gameForm
        // Both forms give 1. coerceAtLeast turns −1, the result when every section is once, into
        // 0.
        loopStart = (arrangement.indexOfFirst { !it.once }).coerceAtLeast(0)
        sectionIdx = 0; patternInSection = 0; firstPass = true
        melodyGen = 0
        // section is arrangement[0] here because sectionIdx was just reset.
        buildMelody(section.intensity)
    }

    /** (Re)generate the melody for [intensity] from an RNG seeded per generation
     *  (avoids replaying the same line every loop). */
    private fun buildMelody(intensity: Double) {
        melodyGen++
        val s = (if (curSeed == 0uL) 0xA5A5A5uL else curSeed) + melodyGen.toULong() * 0x9E3779B1uL
        val rng = SeededRNG(s)
        val len = scale.size
        // For example, intensity 0.85 gives 0.46 − 0.289 = 0.171, and intensity 1.0 hits the 0.12
        // floor.
        val restProb = if (calm) 0.5 else max(0.12, 0.46 - 0.34 * intensity)
        val octProb = if (calm) 0.0 else 0.1 + 0.3 * intensity
        val maxJump = if (intensity > 0.7) 3 else 2
        // The walk starts mid-scale and then moves by bounded random jumps, clamped to the scale's
        // ends.
        var cur = len / 2
        for (i in 0 until patternSteps) {
            // Rest steps leave melodyOct untouched; advanceStep never reads it for a rest.
            if (rng.nextDouble() < restProb) { melodyIdx[i] = -1; continue }
            val jump = rng.nextInt(0, maxJump * 2 + 1) - maxJump
            cur = max(0, min(len - 1, cur + jump))
            melodyIdx[i] = cur
            melodyOct[i] = if (rng.nextDouble() < octProb) 2 else 1
        }
    }

    // ---------- tonal helpers ----------
    private fun note(semis: Int, oct: Int) = transposedRoot * 2.0.pow(semis / 12.0 + oct)
    /**
     * Wraps any index, negatives included, into the scale without changing octave. For example, −1
     * in a 5-note scale maps to scale[4].
     */
    private fun scaleSemi(i: Int) = if (scale.isEmpty()) 0 else scale[((i % scale.size) + scale.size) % scale.size]
    /**
     * Steps up by two scale degrees per stack and carries whole octaves. For example, rootDeg 3
     * and stack 2 in a 5-note scale give idx 7, so o = 1 and the note is scale[2] one octave up.
     */
    private fun chordTone(rootDeg: Int, stack: Int, oct: Int): Double {
        val len = max(1, scale.size)
        val idx = rootDeg + stack * 2
        val o = idx / len
        val within = ((idx % len) + len) % len
        return transposedRoot * 2.0.pow(scale[within] / 12.0 + (oct + o))
    }

    // ---------- oscillators ----------
    private fun wave(phase: Double, form: Waveform): Double {
        val p = phase % (2.0 * Math.PI)
        return when (form) {
            Waveform.SINE -> sin(p)
            // asin(sin p) gives a triangle whose ±π/2 peaks are scaled to ±1; saw below ramps from
            // −1 to 1 across one cycle.
            Waveform.TRIANGLE -> (2.0 / Math.PI) * asin(sin(p))
            Waveform.SAW -> (p / Math.PI) - 1.0
            Waveform.SQUARE -> if (p < Math.PI) 1.0 else -1.0
        }
    }
    /**
     * A 32-bit linear congruential step that wraps on overflow. The top 23 bits divided by 2^23
     * fall in [0, 1), which is then mapped to [−1, 1).
     */
    private fun noise(): Double { noiseState = noiseState * 1664525 + 1013904223; return ((noiseState ushr 9) / 8388608.0) * 2 - 1 }

    // =============================================================
    // Render core
    // =============================================================
    private fun fill(out: FloatArray) {
        val fs = sampleRate
        val twoPi = 2.0 * Math.PI
        // Evaluated once per chunk, so enabled, pause and stop take effect at chunk granularity
        // and are then smoothed by masterGain.
        val masterTarget = if (enabled && playingFlag && !paused) 1.0 else 0.0

        for (i in 0 until chunkFrames) {
            // Subtracting instead of zeroing keeps tempo exact when samplesPerStep is fractional.
            // At step 64 advancePattern runs before advanceStep, so the new pattern's step 0
            // already sees the new section and melody.
            if (sampleInStep >= samplesPerStep) { sampleInStep -= samplesPerStep; step++; if (step >= patternSteps) { step = 0; advancePattern() }; advanceStep() }

            // One-pole ramps: 0.0008 per sample is a time constant of about 1250 samples (28 ms);
            // arrGain and masterGain react in about 11 ms and 25 ms.
            padGate += (padTarget - padGate) * 0.0008
            subGate += (subTarget - subGate) * 0.0008
            arrGain += (arrTarget - arrGain) * 0.002
            masterGain += (masterTarget - masterGain) * 0.0009

            var mixL = 0.0; var mixR = 0.0

            // LEAD + HARMONY
            var lead = 0.0; var harm = 0.0
            if (leadActive) {
                // Decays to e^−5 ≈ 0.007 after one step, so each note is a short pluck.
                lead = wave(leadPhase, leadWave) * exp(-leadSamp * 5.0 / samplesPerStep) * 0.075
                leadPhase += leadFreq * twoPi / fs
            }
            if (harmonyActive) {
                harm = wave(harmonyPhase, leadWave) * exp(-harmonySamp * 5.0 / samplesPerStep) * 0.045
                harmonyPhase += harmonyFreq * twoPi / fs
            }

            // BASS
            val bp = exp(-bassSamp * 2.6 / (2 * samplesPerStep))
            // The bass oscillator always runs, and only its envelope is retriggered; it decays
            // over two steps, to e^−1.3 ≈ 0.27 after one step.
            val bass = wave(bassPhase, bassWave) * bp * 0.14
            bassPhase += bassFreq * twoPi / fs

            // SUB
            var sub = 0.0
            if (subGate > 0.001) {
                // Decays slowly, over eight steps, and is scaled by the smoothed subGate.
                sub = sin(subPhase) * exp(-subSamp * 1.1 / (8 * samplesPerStep)) * 0.17 * subGate
                subPhase += subFreq * twoPi / fs
            }

            // ARP pluck
            var arp = 0.0
            if (arpActive) {
                arp = wave(arpPhase, Waveform.TRIANGLE) * exp(-arpSamp * 7.0 / samplesPerStep) * 0.05
                arpPhase += arpFreq * twoPi / fs
            }

            // PAD pulses
            var padL = 0.0; var padR = 0.0
            if (padGate > 0.001) {
                // Rises linearly over six steps after each bar trigger, then holds, scaled by
                // padGate.
                val env = min(1.0, padSamp / (samplesPerStep * 6)) * padGate
                for (v in 0 until 3) {
                    val s = wave(padPhase[v], Waveform.TRIANGLE) * 0.04 * env
                    padL += s * padG[v].first; padR += s * padG[v].second
                    padPhase[v] += padFreq[v] * twoPi / fs
                }
            }

            // KICK
            val tk = kickSamp / fs
            // Pitch sweeps from 48 + 90 = 138 Hz toward 48 Hz while the amplitude decays with
            // exp(−9t).
            val kick = sin(kickPhase) * exp(-9.0 * tk) * 0.5
            kickPhase += (48 + (90 * exp(-24 * tk))) * twoPi / fs

            // HAT
            val hat = noise() * exp(-hatSamp * 90.0 / fs) * 0.10

            // SNARE
            val ts = snareSamp / fs
            // Mixes noise with a 180 Hz tone that is reset on each hit.
            val sn = (noise() * 0.7 + sin(snarePhase) * 0.3) * exp(-32.0 * ts) * 0.16
            snarePhase += 180 * twoPi / fs

            // MIX
            val mono = bass + sub + kick + sn + lead
            // Mono sources are centred with equal left and right gain.
            mixL += cG * mono; mixR += cG * mono
            mixL += harm * harmG.first; mixR += harm * harmG.second
            mixL += padL; mixR += padR
            val apanL = if (arpPanRight) arpGR.first else arpGL.first
            val apanR = if (arpPanRight) arpGR.second else arpGL.second
            mixL += apanL * arp; mixR += apanR * arp
            val hmono = hat * cG
            mixL += hmono; mixR += hmono

            // tanh keeps the mix within ±1 and outGain is at most 1, so samples stay in [-1, 1].
            val outGain = masterGain * arrGain * busGain
            // The 1.2 drive pushes louder mixes into tanh saturation.
            out[i * 2] = (tanh(mixL * 1.2) * outGain).toFloat()
            out[i * 2 + 1] = (tanh(mixR * 1.2) * outGain).toFloat()

            // keep phases small
            if (leadPhase > 2 * Math.PI) leadPhase -= 2 * Math.PI
            // Subtracting 2π keeps phase values small so long playback does not lose precision.
            if (harmonyPhase > 2 * Math.PI) harmonyPhase -= 2 * Math.PI
            if (bassPhase > 2 * Math.PI) bassPhase -= 2 * Math.PI
            if (subPhase > 2 * Math.PI) subPhase -= 2 * Math.PI
            if (arpPhase > 2 * Math.PI) arpPhase -= 2 * Math.PI
            if (kickPhase > 2 * Math.PI) kickPhase -= 2 * Math.PI
            if (snarePhase > 2 * Math.PI) snarePhase -= 2 * Math.PI
            for (v in 0 until 3) if (padPhase[v] > 2 * Math.PI) padPhase[v] -= 2 * Math.PI

            // All counters advance every frame, including voices that are currently silent.
            sampleInStep += 1
            leadSamp += 1; harmonySamp += 1; bassSamp += 1; subSamp += 1; arpSamp += 1; padSamp += 1
            kickSamp += 1; hatSamp += 1; snareSamp += 1
        }
    }

    // =============================================================
    // Sequencer
    // =============================================================
    private fun advancePattern() {
        // Returns until the section's pattern count is used up; the melody is regenerated only
        // when the section changes.
        patternInSection++
        if (patternInSection < section.patterns) return
        patternInSection = 0
        sectionIdx++
        if (sectionIdx >= arrangement.size) { sectionIdx = loopStart; firstPass = false }
        // skip sections that only play on the first pass
        var guard = 0
        // guard bounds the skip loop, so an arrangement whose looping part is all once sections
        // cannot spin forever.
        while (!firstPass && section.once && guard <= arrangement.size) {
            sectionIdx++; if (sectionIdx >= arrangement.size) sectionIdx = loopStart; guard++
        }
        buildMelody(section.intensity)   // fresh melody each section (variation)
        // Restarts the arp cycle at the root for each new section.
        arpPos = 0
    }

    /**
     * Runs once per step and sets triggers, frequencies and targets only; fill does the sound
     * generation.
     */
    private fun advanceStep() {
        // melody
        val mi = melodyIdx[step]
        if (has(Lyr.LEAD) && mi >= 0) {
            leadFreq = note(scaleSemi(mi), melodyOct[step]); leadActive = true; leadSamp = 0.0
            // The harmony is two scale degrees above the lead, in the same octave after
            // scaleSemi's wrap.
            if (has(Lyr.HARMONY)) { harmonyFreq = note(scaleSemi(mi + 2), melodyOct[step]); harmonyActive = true; harmonySamp = 0.0 } else harmonyActive = false
        } else { leadActive = false; harmonyActive = false }

        // bass — chord root an octave down, every other step
        if (has(Lyr.BASS) && step % 2 == 0) { bassFreq = note(scaleSemi(chordRoot[step]), -1); bassSamp = 0.0 }

        // sub — two octaves down, once per bar
        if (has(Lyr.SUB) && step % 16 == 0) { subFreq = note(scaleSemi(chordRoot[step]), -2); subSamp = 0.0 }

        // kick — four on the floor
        if (has(Lyr.KICK) && step % 4 == 0) { kickSamp = 0.0; kickPhase = 0.0 }

        // hat — 8ths (16ths on a climax)
        val hatDiv = if (section.intensity > 0.8) 1 else 2
        // hatDiv 1 hits every step; hatDiv 2 hits odd steps only, which are offbeat eighths. Only
        // dropA (0.85) and dropB (1.0) exceed 0.8.
        if (has(Lyr.HAT) && step % hatDiv == (if (hatDiv == 1) 0 else 1)) hatSamp = 0.0

        // snare — backbeat 2 & 4
        if (has(Lyr.SNARE) && step % 8 == 4) { snareSamp = 0.0; snarePhase = 0.0 }

        // arp pluck — every sixteenth, cycling the chord
        if (has(Lyr.ARP)) {
            // Plays root, third, fifth, third of the current chord, one pluck per step.
            arpFreq = chordTone(chordRoot[step], arpSeq[arpPos % arpSeq.size], 1)
            arpActive = true; arpSamp = 0.0; arpPanRight = !arpPanRight; arpPos++
        } else arpActive = false

        // pad — re-trigger each new bar
        if (has(Lyr.PAD) && step % 16 == 0) {
            // The three pad voices stack root, third and fifth of the bar's chord, each detuned
            // slightly.
            val r = chordRoot[step]
            for (v in 0 until 3) padFreq[v] = chordTone(r, v, 0) * padDetune[v]
            padSamp = 0.0
        }

        // Targets are refreshed every step, so dropping a layer fades it through its gate.
        padTarget = if (has(Lyr.PAD)) 1.0 else 0.0
        subTarget = if (has(Lyr.SUB)) 1.0 else 0.0

        // arrangement gain ramp
        val prog = (patternInSection.toDouble() * patternSteps + step) / (section.patterns.toDouble() * patternSteps)
        arrTarget = when {
            section.fadeIn -> 0.15 + prog * 0.85
            section.fadeOut -> 1.0 - prog * 0.85
            else -> 1.0
        }
    }
}
