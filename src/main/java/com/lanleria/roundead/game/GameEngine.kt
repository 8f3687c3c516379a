/*
 * Runs the physics, scoring and drawing of a ring-breaking game on an Android Canvas. configure
 * sizes the arena from the view and starts a run; after that the host calls update with elapsed
 * seconds each frame and draw with a Canvas. A run builds a stack of nested rings from AppState's
 * level data. Only the innermost ring shrinks toward the center, collides with the balls, takes
 * damage and can be escaped through its gap. Breaking or escaping it clears it and brings the next
 * ring in; reaching crush size spends a phoenix charge, asks AppState for a continue, or ends the
 * run. The flags dead, completing, rebuilding and awaitingContinue freeze play so only particles
 * keep animating.
 */
package com.lanleria.roundead.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.BigNumber
import com.lanleria.roundead.model.BoostStat
import com.lanleria.roundead.model.World
import com.lanleria.roundead.model.WorldMechanic
import com.lanleria.roundead.model.Worlds
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Game physics and rendering. Balls reflect off the innermost ring's live shape
 * using a substep sweep (no tunneling), escape through gaps, and leave a trail
 * per the equipped skin.
 */
class GameEngine(val app: AppState) {
    // Arena (px)
    private var w = 0f; private var h = 0f; private var density = 1f
    /**
     * Arena center, set to half the view size in configure; all ring geometry is measured from
     * here.
     */
    private var cx = 0f; private var cy = 0f
    /**
     * rMax is the outermost slot and rMin the innermost; the active ring shrinks toward
     * crushRadius, and reaching it ends the shrink and triggers onCrush. These defaults are
     * replaced in configure.
     */
    private var rMax = 150f; private var rMin = 60f; private var crushRadius = 22f
    /**
     * Speeds are px/s and gravity px/s²; configure multiplies each base value by density.
     */
    private var ballRadius = 8f; private var baseSpeed = 320f; private var gravity = 560f
    /**
     * maxSpeed caps ball speed each frame, and minBounce is the least inward speed a ball keeps
     * after touching a wall; both are scaled by the speed boost in update.
     */
    private var maxSpeed = 560f; private var minBounce = 215f
    /**
     * Keeps 0.85 of the outward normal speed on a reflection: an outward 400 px/s becomes an
     * inward 340 px/s before deflection.
     */
    private val restitution = 0.85f

    // State
    private val balls = ArrayList<Ball>()
    /**
     * Index 0 is the active ring that shrinks, collides and takes damage; the rest only ease
     * toward their slots.
     */
    private val rings = ArrayList<Ring>()          // innermost first
    /**
     * Particles and float labels are aged in updateParticles and dropped once age reaches life.
     */
    private val particles = ArrayList<Particle>()
    private val floats = ArrayList<FloatLabel>()

    /**
     * Chosen from the level in startRun; supplies side count, concavity, mechanic and colors.
     */
    private var world: World = Worlds.all[0]
    private var levelInRun = 1
    /**
     * Int.MAX_VALUE marks an endless run with no completion count.
     */
    private var ringsToClear = 0
    private var clearedCount = 0
    /**
     * Also the index handed to the HP and gap curves, so each new ring gets harder.
     */
    private var spawnedCount = 0
    /**
     * Radians, advanced at 1.3 rad/s in the direction of rotDir.
     */
    private var rotation = 0f              // shared arena rotation angle
    private var rotDir = 1f                // flips each clear
    /**
     * timeSec when the active ring started shrinking; progress is (timeSec - ringStart) /
     * shrinkDur, so freeze moves this later.
     */
    private var ringStart = 0.0
    private var shrinkDur = 5.0
    private var timeSec = 0.0
    /**
     * Advances 0.4 per second; the integer part picks a pair from morphShapes and the fraction
     * blends them, so a cycle of five shapes takes 12.5 s.
     */
    private var morphPhase = 0f
    // Shapes cycled by the MORPH mechanic and shuffled through in endless runs.
    private val morphShapes = listOf(
        ShapeProfile(64, false), ShapeProfile(3, false), ShapeProfile(6, false),
        ShapeProfile(5, true), ShapeProfile(4, false),
    )

    /**
     * Number of evenly spread slots used by slotRadius, capped at 6.
     */
    private var visibleRings = 6
    /**
     * Endless-run blend from shapeFrom to shapeTo; shapeT runs 0 to 1 and 1 means the glide is
     * finished.
     */
    private var shapeFrom = ShapeProfile(64, false)
    private var shapeTo = ShapeProfile(64, false)
    private var shapeT = 1f

    /**
     * Velocity is px/s; spin is rad/s set from tangential speed on each bounce, and zrot is the
     * drawing angle it accumulates.
     */
    private class Ball(var x: Float, var y: Float, var vx: Float, var vy: Float) {
        var spin = 0f; var zrot = 0f
    }

    /**
     * r0 and a0 are starting radius and alpha; draw shrinks the radius to 10% and fades alpha to 0
     * over life seconds.
     */
    private class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var color: Int, var r0: Float, var a0: Float, var life: Float, val glow: Boolean,
    ) { var age = 0f }

    /**
     * Rises 40 dp per second from where it spawns and fades out linearly over life.
     */
    private class FloatLabel(var x: Float, var y: Float, val text: String, val color: Int, val size: Float, val life: Float) { var age = 0f }

    /**
     * Counts throttled hits over the whole run, driving the annihilator interval.
     */
    private var hitCount = 0
    private var phoenixLeft = 0
    /**
     * onCrush does nothing until timeSec passes this.
     */
    private var graceUntil = 0.0
    private var dead = false
    private var completing = false
    private var paused = false

    /**
     * While paused update returns at once and time stops; draw still renders the last state.
     */
    fun setPaused(p: Boolean) { paused = p }

    // Continue flow: the first crush of a run asks the app to offer a continue;
    // if accepted the crushing ring is cleared, otherwise the run ends.
    private var awaitingContinue = false
    /**
     * The ring that triggered the pending continue; accepting the continue clears it.
     */
    private var killerRing: Ring? = null
    /**
     * Limits the continue offer to once per run; startRun resets it.
     */
    private var adReviveUsed = false
    /**
     * Gives 1.2 s of crush immunity, then clear removes the ring and activates the next one.
     */
    private fun reviveContinue(ring: Ring) {
        graceUntil = timeSec + 1.2
        floatLabel("CONTINUE!", rgbToArgb(0x39FF88L), 22f)
        clear(ring)
    }

    // Camera shake
    private var shakeT = 0f; private var shakeAmp = 0f

    // Center label (gold when the ring has a gap)
    private var centerText: String = ""
    private var centerGold = false
    /**
     * Paints are reused every frame; ringPaint's stroke width is set in configure.
     */
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val hudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT; isFakeBoldText = true }
    private val hudPaintR = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.RIGHT; isFakeBoldText = true }
    private val bgPaint = Paint()
    private var bgInner = Color.BLACK; private var bgOuter = Color.BLACK
    private var restartAt = -1.0
    /**
     * Becomes true once configure has built the first run.
     */
    val isConfigured: Boolean get() = configured
    private var configured = false

    /**
     * Every call restarts the run. Example: 1080×1920 at density 3 gives rMax = 540 − 72 = 468 px
     * and rMin ≈ 159 px.
     */
    fun configure(width: Int, height: Int, dens: Float) {
        w = width.toFloat(); h = height.toFloat(); density = dens
        cx = w / 2f; cy = h / 2f
        rMax = min(w, h) * 0.5f - 24f * density
        // Innermost slot sits at about a third of the outer radius.
        rMin = rMax * 0.34f
        ballRadius = 8f * density
        baseSpeed = 320f * density; gravity = 560f * density; maxSpeed = 560f * density
        // The crush radius is 5 dp larger than the ball, so the shrink stops just before the ring
        // closes on it.
        minBounce = 215f * density; crushRadius = ballRadius + 5f * density
        ringPaint.strokeWidth = 3f * density
        startRun()
        configured = true
    }

    /**
     * A null typeface keeps the defaults; fake bold is switched off only on the center text paint.
     */
    fun setTypeface(tf: Typeface?) { if (tf != null) { textPaint.typeface = tf; textPaint.isFakeBoldText = false; hudPaint.typeface = tf; hudPaintR.typeface = tf } }

    /**
     * Resets all per-run state. world must be picked before buildArena, which reads its shape and
     * colors; balls are cleared first so buildArena's recentering touches none, and reconcileBalls
     * then creates freshly launched balls.
     */
    private fun startRun() {
        levelInRun = if (app.endlessRun) 1 else app.state.level
        world = Worlds.forLevel(levelInRun)
        phoenixLeft = app.state.phoenixCharges
        dead = false; completing = false; rebuilding = false; adReviveUsed = false; awaitingContinue = false
        graceUntil = 0.0
        hitCount = 0
        restartAt = -1.0
        rotation = 0f; rotDir = 1f
        particles.clear(); floats.clear()
        balls.clear()
        buildArena()
        reconcileBalls()
    }

    // Balls (re)launch from near the center in a random direction.
    private fun launch(b: Ball) {
        // Jitters the start up to ±10 dp around the center. Speed = baseSpeed × ballSpeedMult ×
        // runSpeedMult, e.g. 320 dp/s × 1.5 × 1 = 480 dp/s.
        b.x = cx + rnd(-10f, 10f) * density; b.y = cy + rnd(-10f, 10f) * density
        val speed = baseSpeed * app.state.ballSpeedMult.toFloat() * app.runSpeedMult.toFloat()
        val ang = rnd(0f, (2.0 * Math.PI).toFloat())
        b.vx = cos(ang) * speed; b.vy = sin(ang) * speed
    }
    private fun makeBall(): Ball { val b = Ball(cx, cy, 0f, 0f); launch(b); return b }
    /**
     * Adds new launched balls or drops balls from the end to match ballCount; kept balls continue
     * unchanged.
     */
    private fun reconcileBalls() {
        val want = app.state.ballCount
        while (balls.size < want) balls.add(makeBall())
        while (balls.size > want) balls.removeAt(balls.size - 1)
    }
    private fun recenterBalls() { for (b in balls) launch(b) }

    private fun buildArena() {
        rings.clear()
        // A normal level always needs at least one ring.
        ringsToClear = if (app.endlessRun) Int.MAX_VALUE else maxOf(1, app.state.ringsPerLevel(levelInRun))
        clearedCount = 0; spawnedCount = 0; rotDir = 1f
        // The visible stack is at most 6 rings; more are spawned as rings clear.
        visibleRings = min(if (ringsToClear == Int.MAX_VALUE) 6 else ringsToClear, 6)
        app.setRingProgress(0, if (app.endlessRun) 0 else ringsToClear)
        // Rings are added innermost first, so the first spawned becomes the active ring.
        for (k in 0 until visibleRings) spawnRing(spawned = false)
        layoutRings()
        for (r in rings) r.currentRadius = r.targetRadius       // no intro scroll
        activateInnermost(snap = true)
        // Lifts the freeze that levelComplete sets.
        rebuilding = false
    }

    // A nested stack: slots spread evenly from rMin to rMax.
    private fun slotRadius(i: Int): Float =
        rMin + (rMax - rMin) * (if (visibleRings <= 1) 0f else i.toFloat() / (visibleRings - 1)).coerceAtMost(1f)
    /**
     * Rings spawned mid-run start here, outside the view, and ease inward to their slot.
     */
    private fun offscreenRadius() = max(w, h) * 0.8f

    /**
     * Does nothing once spawnedCount reaches ringsToClear. In endless runs the curve level grows
     * with each ring spawned instead of staying at the run's level.
     */
    private fun spawnRing(spawned: Boolean) {
        if (spawnedCount >= ringsToClear) return
        val levelForCurve = if (app.endlessRun) spawnedCount + 1 else levelInRun
        // Before the tutorial is done, the first ring of level 1 always has a gap.
        val tut = !app.tutorialDone && !app.endlessRun && levelInRun == 1
        // In endless runs gaps appear only in grind runs.
        val hasGap = if (app.endlessRun) app.grindRun && Random.nextDouble() < app.state.gapChance(levelForCurve, spawnedCount)
        else (tut && spawnedCount == 0) || Random.nextDouble() < app.state.gapChance(levelForCurve, spawnedCount)
        val hp = if (app.endlessRun) app.state.endlessRingHP(spawnedCount)
                 else app.state.ringHP(levelInRun, spawnedCount, ringsToClear)
        // The gap center gets a random phase in [0, 2π); gapless rings use 0.
        val ring = Ring(hp, hasGap, if (hasGap) rnd(0f, (2.0 * Math.PI).toFloat()) else 0f,
            world.sides, world.concave, world.hasSpikes, ringColor(levelForCurve, spawnedCount))
        // Parked at rMax; layoutRings assigns the real slot.
        ring.targetRadius = rMax
        ring.currentRadius = if (spawned) offscreenRadius() else rMax
        rings.add(ring)
        spawnedCount++
    }
    private fun layoutRings() { rings.forEachIndexed { i, r -> r.targetRadius = slotRadius(i) } }

    /**
     * With no ring left the level completes. Otherwise it resets the shrink clock, the first-hit
     * bonus and the label for the new active ring; endless runs always use level 4's shrink
     * duration.
     */
    private fun activateInnermost(snap: Boolean) {
        val r0 = rings.firstOrNull()
        if (r0 == null) { levelComplete(); return }
        setRingBackground(r0)
        // The shrink starts from wherever the ring is now, not from its slot, so a ring still
        // easing inward shrinks from its current size.
        r0.homeRadius = r0.currentRadius
        ringStart = timeSec
        val dLevel = if (app.endlessRun) 4 else levelInRun
        shrinkDur = app.state.shrinkDuration(dLevel)
        ringFirstHit = true                    // Ram bonus applies to the first hit on each ring
        updateCenterLabel()
        // Only a fresh arena relaunches balls; clear passes snap = false so play continues from
        // where the balls are.
        if (snap) recenterBalls()              // relaunch balls from the center
    }
    private fun updateCenterLabel() {
        // Shows the active ring's HP, in gold when it has a gap; empty when there are no rings.
        val r0 = rings.firstOrNull() ?: run { centerText = ""; return }
        centerText = r0.hp.formatted(); centerGold = r0.hasGap
    }

    /**
     * Returns null when the world's static shape applies. Endless runs smooth shapeT with
     * smoothstep; MORPH worlds wrap morphPhase. Example: phase 7.3 with 5 shapes gives i = 2, raw
     * 0.3, t = 0.09 × 2.4 = 0.216, blending morphShapes[2] toward morphShapes[3].
     */
    private fun currentMorph(): MorphState? {
        if (app.endlessRun) {
            val t = shapeT * shapeT * (3 - 2 * shapeT)
            return MorphState(shapeFrom, shapeTo, t)
        }
        if (world.mechanic != WorldMechanic.MORPH) return null
        val n = morphShapes.size
        // Kotlin's % keeps the sign of the dividend, so a negative phase is shifted back into [0,
        // n).
        var phase = morphPhase % n; if (phase < 0f) phase += n
        val i = phase.toInt(); val raw = phase - i
        val t = raw * raw * (3 - 2 * raw)
        return MorphState(morphShapes[i % n], morphShapes[(i + 1) % n], t)
    }
    /**
     * Starts a new glide from the previous target; shapeT back at 0 makes update run it over 0.4
     * s.
     */
    private fun shuffleEndlessShape() {
        shapeFrom = shapeTo
        var pick = morphShapes.random(); var k = 0
        // Try a few times to pick a profile different from the current one.
        while (pick.sides == shapeTo.sides && pick.concave == shapeTo.concave && k < 8) { pick = morphShapes.random(); k++ }
        shapeTo = pick; shapeT = 0f
    }

    /**
     * Returns the wall radius as a multiple of the ring radius at a ring-local angle; substep
     * multiplies it by rinner.
     */
    private fun shapeFactor(angle: Float): Float {
        val m = currentMorph()
        return if (m != null) RingShape.morphFactor(m.a, m.b, m.t, angle)
        else RingShape.radiusFactor(world.sides, world.concave, angle)
    }

    /**
     * Order matters: continue handling, freeze check, shrink and stack easing, ball movement,
     * particles, then the crush test. Clamping dt to 0.05 s keeps a stalled frame from moving the
     * shrink or balls more than 50 ms.
     */
    fun update(dtIn: Float) {
        if (paused) return
        val dt = min(0.05f, dtIn)
        timeSec += dt
        // Counts unpaused frames; trails spawn on every other one.
        frameTick++
        val genTrail = frameTick % 2 == 0      // throttle trail spawns

        // continueResult 0 means still waiting, 1 accepts, any other value declines. timeSec keeps
        // running meanwhile, but only particles move.
        if (awaitingContinue) {
            val r = app.continueResult
            if (r != 0) {
                awaitingContinue = false; app.continueResult = 0
                val kr = killerRing
                if (r == 1 && kr != null) reviveContinue(kr) else die()
            }
            updateParticles(dt); return
        }
        if (dead || completing || rebuilding) { updateParticles(dt); return }
        // With no rings there is nothing to simulate.
        val r0 = rings.firstOrNull() ?: return

        // One shared spin for the whole stack.
        rotation += dt * 1.3f * rotDir
        morphPhase += dt * 0.4f
        // shapeT rises by 2.5 per second.
        if (app.endlessRun && shapeT < 1f) shapeT = min(1f, shapeT + dt / 0.4f)   // ~0.4 s morph glide

        // Shrink progress capped at 1. Example: homeRadius 150, crushRadius 13 and progress 0.5
        // give rinner = 150 + (13 − 150) × 0.5 = 81.5.
        val crushT = ((timeSec - ringStart) / shrinkDur).coerceAtMost(1.0)
        val rinner = r0.homeRadius + (crushRadius - r0.homeRadius) * crushT.toFloat()
        val morphing = world.mechanic == WorldMechanic.MORPH || app.endlessRun
        // Rings turn only when they have a gap, the world spins shapes, or the shape is morphing;
        // otherwise they stay at angle 0.
        val rot = if (r0.hasGap || world.spinsShape || morphing) rotation else 0f
        r0.currentRadius = rinner; r0.currentRot = rot

        // Nested stack: each ring eases toward its home slot, floored just
        // outside the ring in front, and all rings share the rotation.
        val k = (6f * dt).coerceAtMost(1f)
        val peel = 24f * density         // the gap you read between nested rings
        rings.forEachIndexed { i, r ->
            if (r !== r0) {
                // Ring i is held at least i × 24 dp outside the active ring's current radius.
                val floor = rinner + i * peel
                val goal = max(r.targetRadius, floor)
                r.currentRadius += (goal - r.currentRadius) * k
                r.currentRot = if (r.hasGap || world.spinsShape || morphing) rotation else 0f
            }
        }

        // During the tutorial's first gapped ring the gap center's screen position is published
        // for a hint; NaN means no hint, written only when it is not already NaN.
        if (!app.tutorialDone && !app.endlessRun && levelInRun == 1 && r0.hasGap) {
            val ang = rot + (Math.PI / 2.0).toFloat() + r0.gapPhase
            app.gapHintX = cx + cos(ang) * rinner
            app.gapHintY = cy + sin(ang) * rinner
        } else if (!app.gapHintX.isNaN()) { app.gapHintX = Float.NaN; app.gapHintY = Float.NaN }

        // The speed boost scales gravity, the speed cap and, inside substep, the minimum bounce.
        val boost = app.state.ballSpeedMult.toFloat() * app.runSpeedMult.toFloat()
        val grav = gravity * boost
        val cap = maxSpeed * boost

        for (b in balls) {
            if (genTrail) spawnTrail(b)
            b.zrot += b.spin * dt
            // optional pull toward the center; device tilt adds gravity
            var ax = b.vx; var ay = b.vy
            // Spring pull toward the center: 0.30 per second² times the offset in px.
            if (world.pullsToCenter) { ax += (cx - b.x) * 0.30f * dt; ay += (cy - b.y) * 0.30f * dt }
            // Tilt adds gravity in proportion to the motion readings on each axis.
            ax += app.motion.screenX * grav * dt
            ay += app.motion.screenY * grav * dt
            val sp = hypot(ax, ay)
            // Scales both components equally: 700 px/s against a cap of 560 keeps the direction at
            // 560 px/s.
            if (sp > cap) { val s = cap / sp; ax *= s; ay *= s }   // cap speed
            b.vx = ax; b.vy = ay
            // Per-frame substep sweep: no tunneling at high speed.
            val steps = max(1, ceil((hypot(b.vx, b.vy) * dt) / (3f * density)).toInt())
            val sub = dt / steps
            // World angle of the gap center: rotation + π/2 + gapPhase, the same formula used for
            // the hint and in draw.
            val gw = rot + (Math.PI / 2.0).toFloat() + r0.gapPhase
            for (s in 0 until steps) {
                // An escape returns out of update itself, so remaining balls, particle aging and
                // the crush test are skipped for this frame.
                if (substep(b, r0, rinner, rot, gw, sub, boost)) return   // slipped through the gap -> stop
            }
        }
        updateParticles(dt)
        // The crush check runs after movement, on the progress as it stands then, so a ball
        // escaping or breaking the ring on the final frame (or a freeze) wins over the crush.
        if ((timeSec - ringStart) / shrinkDur >= 1.0) onCrush(r0)
    }

    /**
     * Moves one ball by one substep in the active ring's rotating frame. If the ball's edge would
     * reach the wall at its angle, it either escapes through the gap (returns true) or reflects
     * off the radial normal, gets a bounce floor and spin, and is placed against the wall.
     */
    private fun substep(b: Ball, ring: Ring, rinner: Float, rot: Float, gw: Float, dt: Float, boost: Float): Boolean {
        val nx = b.x + b.vx * dt; val ny = b.y + b.vy * dt
        val ddx = nx - cx; val ddy = ny - cy
        val d = hypot(ddx, ddy)
        val a = atan2(ddy, ddx)
        // Converts the world angle to the ring's own angle, wrapped into [0, 2π).
        val local = ((a - rot) % (2f * Math.PI.toFloat())).let { if (it < 0f) it + 2f * Math.PI.toFloat() else it }
        val wall = shapeFactor(local) * rinner
        // The contact test is along the radial line: center distance plus ball radius against the
        // shape's wall radius at that angle.
        if (ballRadius + d >= wall) {
            // Radial unit normal; the 0.001 floor avoids dividing by zero at the exact center.
            val nxn = ddx / max(0.001f, d); val nyn = ddy / max(0.001f, d)
            if (ring.hasGap) {
                // Wraps the angle to the gap into [−π, π]. Example: a = −3.0 and gw = 3.0 give
                // −6.0, then −6.0 + 2π ≈ 0.283.
                var diff = (a - gw) % (2f * Math.PI.toFloat())
                if (diff > Math.PI) diff -= 2f * Math.PI.toFloat()
                if (diff < -Math.PI) diff += 2f * Math.PI.toFloat()
                // Inside the gap's half-width the ball keeps the move and the ring counts as
                // escaped.
                if (abs(diff) <= ring.gapHalf) {
                    b.x = nx; b.y = ny          // escaped through the gap: no enclosing wall
                    handleSlip(ring); return true
                }
            }
            // Reflect with a small random deflection, add bounce.
            val vn = b.vx * nxn + b.vy * nyn
            var nvx = b.vx; var nvy = b.vy
            if (vn > 0f) {
                val e1 = 1f + restitution
                nvx = b.vx - e1 * vn * nxn
                nvy = b.vy - e1 * vn * nyn
                // rotate the reflected velocity by a small random angle
                val maxDeflect = 0.22f
                // Up to ±0.22 rad (about ±12.6°) keeps repeated bounces from settling into a fixed
                // loop.
                val ang = rnd(-maxDeflect, maxDeflect)
                val cosA = cos(ang); val sinA = sin(ang)
                val rx = nvx * cosA - nvy * sinA
                val ry = nvy * cosA + nvx * sinA
                nvx = rx; nvy = ry
            }
            // guarantee a real bounce
            val tvn = -(nvx * nxn + nvy * nyn)
            val need = minBounce * boost
            if (tvn < need) { val add = need - tvn; nvx -= add * nxn; nvy -= add * nyn }
            b.vx = nvx; b.vy = nvy
            // inherit spin direction (makes the ball look rolled along the wall)
            val tx = -nyn; val ty = nxn
            val tangential = (nvx * tx + nvy * ty)
            // 200 px/s along the wall gives 9 rad/s of spin, with the sign following the direction
            // of travel.
            b.spin = tangential * 0.045f
            // push just inside
            val dd = max(0f, wall - ballRadius)
            b.x = cx + nxn * dd; b.y = cy + nyn * dd
            registerHit(ring)
            return false
        }
        b.x = nx; b.y = ny
        return false
    }

    /**
     * All balls and substeps share this window, so contacts within 40 ms count as one hit.
     */
    private val hitInterval = 0.04    // min seconds between counted hits
    private var lastHit = 0.0

    private fun registerHit(ring: Ring) {
        if (timeSec - lastHit < hitInterval) return
        lastHit = timeSec
        strike(ring)
    }

    // Damage modifiers: Ram boosts the first hit on each ring, Berserk scales
    // with how far the ring has shrunk, Freeze briefly delays the shrink.
    private var ringFirstHit = true
    /**
     * Endless damage is damagePerHit × (runDamageAdd + 1); normal runs use damagePerHit +
     * runDamageAdd. Both are then multiplied by the damage boost, crit ×2, first-hit ram
     * ×(ramBonus + 1), berserk ×(1 + berserkMax × progress) and annihilator. Example: base 10,
     * ramBonus 1, berserkMax 0.5 at progress 0.6 gives 10 × 2 × 1.3 = 26.
     */
    private fun strike(ring: Ring) {
        app.addCoinsForHit()
        val boost = app.boostMult(BoostStat.DAMAGE)
        var dmg = if (app.endlessRun) app.state.damagePerHit * BigNumber(app.runDamageAdd + 1) * boost
                  else (app.state.damagePerHit + BigNumber(app.runDamageAdd)) * boost
        val ringProgress = ((timeSec - ringStart) / shrinkDur).coerceAtMost(1.0)
        var big = false
        var heavy = false
        if (Random.nextDouble() < app.state.doubleDamageChance + app.runCritBonus) { dmg *= 2.0; big = true }
        if (ringFirstHit && app.state.ramBonus > 0) { dmg *= app.state.ramBonus + 1; big = true; heavy = true }
        // Cleared on any hit, so the ram bonus applies at most once per ring; activateInnermost
        // re-arms it.
        ringFirstHit = false
        if (app.state.berserkMax > 0) dmg *= 1.0 + app.state.berserkMax * ringProgress
        if (app.state.freezeChance > 0 && Random.nextDouble() < app.state.freezeChance) {
            // Moving the shrink start later lowers progress at once, and freezes can stack.
            ringStart += 0.5                    // a half-second shrink freeze
            floatLabel("ICE", rgbToArgb(0x8FE3FFL), 24f)
        }
        hitCount++
        val ann = app.state.annihilatorInterval > 0 && hitCount % app.state.annihilatorInterval == 0
        if (ann) { dmg *= app.state.annihilatorMult; big = true; heavy = true }
        if (big) app.sfx.crit() else app.sfx.hit()
        if (big) critEffect(heavy)
        // When applyDamage reports a break the ring is cleared; otherwise only the HP label
        // refreshes.
        if (ring.applyDamage(dmg)) handleBreak(ring) else updateCenterLabel()
    }
    private fun critEffect(heavy: Boolean) {
        if (heavy) burst(cx, cy, rgbToArgb(0xFF4D6DL))
        floatLabel(if (heavy) "CRIT!" else "×2", rgbToArgb(0xFF4D6DL), 22f)
    }
    /**
     * Pays diamonds for a broken ring. The "0" label is replaced by the next ring's HP once clear
     * activates it.
     */
    private fun handleBreak(ring: Ring) {
        centerText = "0"; val gems = app.state.diamondsPerRing; app.didEarnDiamonds(gems)
        floatLabel("+$gems◆", rgbToArgb(0x4DD0FFL), 16f)
        burst(cx, cy, rgbToArgb(world.accent)); shake(3f)
        app.sfx.ring(); app.haptics.ring(); clear(ring)
    }
    /**
     * Pays 1 key, or 2 when the extra-key roll succeeds, for escaping through the gap.
     */
    private fun handleSlip(ring: Ring) {
        val keys = if (Random.nextDouble() < app.state.extraKeyChance) 2 else 1
        app.didEarnKeys(keys)
        burst(cx, cy, rgbToArgb(0xFFD24DL))
        floatLabel("+$keys🔑", rgbToArgb(0xFFD24DL), 16f)
        app.sfx.ring(); app.haptics.ring(); clear(ring)
    }

    // No-op if the ring was already removed.
    private fun clear(ring: Ring) {
        if (!rings.contains(ring)) return
        rings.remove(ring)
        clearedCount++
        rotDir = -rotDir            // flip spin so each new ring turns the other way
        if (app.endlessRun) shuffleEndlessShape()
        app.setRingProgress(clearedCount, if (ringsToClear == Int.MAX_VALUE) 0 else ringsToClear)
        // Completion is checked before spawning, so the last clear adds no ring.
        if (clearedCount >= ringsToClear) { levelComplete(); return }
        spawnRing(spawned = true)
        layoutRings()
        // If the stack ran dry, pull the next ring in immediately.
        if (rings.isEmpty()) {
            spawnRing(spawned = false)
            layoutRings()
        }
        // The next active ring is whatever is now first in the stack.
        val nextRing = rings.firstOrNull()
        if (nextRing != null) activateInnermost(snap = false)
        else { levelComplete() }
    }

    private var frameTick = 0; private var rebuilding = false

    /**
     * Runs every frame once progress reaches 1. Checks in order: stopped run, grace period,
     * phoenix charge, the one continue offer, death.
     */
    private fun onCrush(ring: Ring) {
        if (dead || completing) return
        if (timeSec < graceUntil) return
        if (phoenixLeft > 0) {
            // Phoenix clears the crushing ring and grants phoenixGrace seconds of immunity.
            phoenixLeft--; graceUntil = timeSec + app.state.phoenixGrace
            floatLabel("PHOENIX!", rgbToArgb(0xFF7A2EL), 22f)
            clear(ring)
            return
        }
        if (!adReviveUsed) {
            adReviveUsed = true
            // Freezes play until update sees a result from the app.
            awaitingContinue = true; killerRing = ring
            app.requestContinue()
            return
        }
        die()
    }
    /**
     * Guarded so it acts once; bursts each ball, removes them and notifies the app.
     */
    private fun die() {
        if (dead || completing) return
        dead = true
        for (b in balls) burst(b.x, b.y, ballFill())
        balls.clear()
        burst(cx, cy, rgbToArgb(0xFF5E6DL)); shake(9f); app.sfx.reward(); app.haptics.big(); app.onDeath()
    }
    /**
     * completing and rebuilding freeze update; buildArena lifts rebuilding and startRun both
     * flags.
     */
    private fun levelComplete() {
        if (completing || dead) return
        completing = true; rebuilding = true; shake(5f)
        floatLabel("LEVEL CLEARED", rgbToArgb(world.accent), 20f)
        app.sfx.prestige(); app.haptics.big(); app.onLevelComplete()
    }

    /**
     * The "default" skin takes the world's accent color; any other uses the skin's color.
     */
    private fun ballFill(): Int {
        return rgbToArgb(if (app.state.equippedSkin == "default") world.accent else app.state.skin.hex)
    }
    // Each skin's trail, spawned per ball (gated by frameTick).
    private fun addParticle(x: Float, y: Float, vx: Float, vy: Float, color: Int, r0: Float, a0: Float, life: Float, glow: Boolean = false) {
        particles.add(Particle(x, y, vx, vy, color, r0, a0, life, glow))
    }
    /**
     * Hands the skin's trail style and colors to trailParticles, which adds particles through
     * addParticle.
     */
    private fun spawnTrail(b: Ball) {
        val skin = app.state.skin
        trailParticles(skin.trail, b.x, b.y, ballRadius, density, frameTick, ballFill(),
            rgbToArgb(skin.accentHex ?: skin.hex), ::addParticle)
    }
    /**
     * 14 particles with each velocity component in ±90 dp/s, radius 2–4 dp and a 0.45 s life.
     */
    private fun burst(x: Float, y: Float, color: Int) {
        for (k in 0 until 14) {
            val a = rnd(-90f, 90f)
            addParticle(x, y, a * density, rnd(-90f, 90f) * density, color, rnd(2f, 4f) * density, 1f, 0.45f, glow = true)
        }
    }
    private fun floatLabel(text: String, color: Int, size: Float) { floats.add(FloatLabel(cx, cy, text, color, size * density, 0.8f)) }
    /**
     * Shake lasts 0.12 s with amp given in dp.
     */
    private fun shake(amp: Float) { shakeAmp = amp * density; shakeT = 0.12f }

    /**
     * Particles move in straight lines without drag; float labels drift upward. Removal goes
     * through the iterators so the lists can shrink while being walked.
     */
    private fun updateParticles(dt: Float) {
        val pi = particles.iterator()
        while (pi.hasNext()) { val p = pi.next(); p.age += dt; if (p.age >= p.life) pi.remove() else { p.x += p.vx * dt; p.y += p.vy * dt } }
        val fi = floats.iterator()
        while (fi.hasNext()) { val f = fi.next(); f.age += dt; if (f.age >= f.life) fi.remove() else f.y -= 40f * density * dt }
        if (shakeT > 0f) shakeT -= dt
    }

    // ---- draw ----
    private fun setRingBackground(ring: Ring) {
        val deep = rgbToArgb(world.bgDeep)
        bgInner = blendArgb(ring.colorInt, deep, 0.72f)
        bgOuter = deep
        bgPaint.shader = RadialGradient(cx, cy, 0.62f * max(w, h), bgInner, bgOuter, Shader.TileMode.CLAMP)
    }

    /**
     * Draw order: background, then under a random shake offset the rings, particles, balls, HP
     * label and float labels. The background is outside the offset, so it never shakes.
     */
    fun draw(canvas: Canvas) {
        canvas.drawColor(bgOuter)
        if (bgPaint.shader != null) canvas.drawRect(0f, 0f, w, h, bgPaint)
        var ox = 0f; var oy = 0f
        if (shakeT > 0f) { ox = rnd(-shakeAmp, shakeAmp); oy = rnd(-shakeAmp, shakeAmp) }
        canvas.save(); canvas.translate(ox, oy)

        val morph = currentMorph()
        // Shared-rotation stack, innermost first
        for (ring in rings) {
            ringPaint.color = ring.colorInt
            // Same gap angle formula as update, so the drawn gap matches the collision gap.
            val gw = ring.currentRot + (Math.PI / 2.0).toFloat() + ring.gapPhase
            val path = if (morph != null) RingShape.morphPath(
                morph.a, morph.b, morph.t, ring.currentRadius,
                ring.currentRot, ring.gapHalf, gw
            ) else RingShape.path(ring.sides, ring.concave, ring.currentRadius, ring.currentRot, ring.gapHalf, gw)
            canvas.save(); canvas.translate(cx, cy); canvas.drawPath(path, ringPaint); canvas.restore()
        }

        // Particles (trails + bursts)
        for (p in particles) {
            // t runs 0 to 1 over the particle's life.
            val t = p.age / p.life
            val alpha = p.a0 * (1f - t)
            fillPaint.color = withAlpha(p.color, alpha)
            val radius = p.r0 * (1f - 0.9f * t)
            canvas.drawCircle(p.x, p.y, radius, fillPaint)
        }

        // Balls (shaped like the current ring)
        val skin = app.state.skin
        val fill = ballFill(); val acc = skin.accentHex.let { if (it != null) rgbToArgb(it) else Color.WHITE }
        for (b in balls) {
            if (skin.aura) {
                strokePaint.color = withAlpha(acc, 0.4f); strokePaint.strokeWidth = 2f * density
                canvas.drawCircle(b.x, b.y, ballRadius * 1.7f, strokePaint)
            }
            if (skin.glow > 0f) {
                fillPaint.color = withAlpha(acc, 0.2f)
                canvas.drawCircle(b.x, b.y, ballRadius + skin.glow * density * 0.6f, fillPaint)
            }
            canvas.save(); canvas.translate(b.x, b.y); canvas.rotate(Math.toDegrees(b.zrot.toDouble()).toFloat())
            val bp = if (morph != null) RingShape.morphPath(morph.a, morph.b, morph.t, ballRadius, 0f, 0f)
                     else RingShape.path(world.sides, world.concave, ballRadius, 0f, 0f)
            fillPaint.color = fill; canvas.drawPath(bp, fillPaint)
            strokePaint.color = acc; strokePaint.strokeWidth = 1.5f * density; canvas.drawPath(bp, strokePaint)
            fillPaint.color = acc; canvas.drawCircle(0f, 0f, ballRadius * 0.45f, fillPaint)
            canvas.restore()
        }

        // Center HP label (drop shadow so it reads on any color)
        if (centerText.isNotEmpty()) {
            // The HP label sits 34 dp above the outermost slot.
            val ty = cy - rMax - 34f * density
            textPaint.textSize = 44f * density
            textPaint.color = Color.argb(140, 0, 0, 0)
            // Shadow pass offset 1.5 dp right and 4 px down.
            canvas.drawText(centerText, cx + 1.5f * density, ty + 4f, textPaint)
            textPaint.color = if (centerGold) rgbToArgb(0xFFD24DL) else Color.WHITE
            canvas.drawText(centerText, cx, ty, textPaint)
        }

        // Float labels
        for (f in floats) {
            textPaint.textSize = f.size
            textPaint.color = withAlpha(f.color, (1 - f.age / f.life))
            canvas.drawText(f.text, f.x, f.y, textPaint)
        }
        canvas.restore()
    }

    // Ring color: the world's accent hue, drifted slightly by level, then
    // offset by a harmony step per ring index.
    private fun ringColor(level: Int, idx: Int): Int {
        Color.colorToHSV(rgbToArgb(Worlds.forLevel(level).accent), hsvTmp)
        var hue = hsvTmp[0]; var s = hsvTmp[1]; var v = hsvTmp[2]
        val breathe = ((level - 1) % Worlds.PER_WORLD).toFloat() / 24f - 0.5f
        hue = (hue + breathe * 0.08f * 360f)
        s = maxOf(0.65f, s)
        v = maxOf(0.90f, v)
        val harmonyStep = harmony[idx % harmony.size]
        // The breathe shift and negative harmony offsets can push hue below 0, so it is wrapped
        // back into [0, 360).
        var hh = (hue + harmonyStep.first) % 360f
        if (hh < 0) hh += 360f
        return Color.HSVToColor(floatArrayOf(hh, (s * harmonyStep.second).coerceIn(0.45f, 1f), (v * harmonyStep.third).coerceIn(0.55f, 1f)))
    }
    /**
     * Each entry is a hue offset in degrees plus saturation and value multipliers; ring indices
     * cycle through all ten.
     */
    private val harmony = arrayOf(
        Triple(0f, 1f, 1f), Triple(25f, 0.95f, 0.98f), Triple(-42f, 1f, 1f), Triple(-85f, 0.97f, 1f), Triple(-125f, 0.97f, 0.98f),
        Triple(70f, 0.92f, 1f), Triple(110f, 0.90f, 1f), Triple(150f, 0.95f, 1f), Triple(180f, 0.86f, 0.98f), Triple(18f, 0.5f, 1f),
    )
    /**
     * Scratch array reused by ringColor so it allocates no array per call.
     */
    private val hsvTmp = FloatArray(3)
    /**
     * Uniform float in [lo, hi).
     */
    private fun rnd(lo: Float, hi: Float) = lo + Random.nextFloat() * (hi - lo)
}
