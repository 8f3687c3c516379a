/*
 * Tests the arena rules: the outline factor of polygon and star rings, ring damage with BigNumber
 * hit points, and how the GameEngine treats one ball that meets the wall or the gap. The engine
 * tests build a real AppState and GameEngine, then use reflection on private fields to put in a
 * fresh ring and a single ball with a chosen velocity. Each of these tests steps update in 0.05 s
 * frames until the effect shows. Every AppState made is recorded so that it can be ended after the
 * test.
 */
package com.lanleria.roundead.game

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanleria.roundead.AppState
import com.lanleria.roundead.endAppStates
import com.lanleria.roundead.core.BigNumber
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val apps = mutableListOf<AppState>()

    @After fun endRenderThreads() = endAppStates(apps)

    // RingShape.radiusFactor
    @Test fun polygonFactorIsOneAtVerticesCosAtEdgeMidsAndPeriodic() {
        // With 64 sides the factor must be exactly 1 at every sampled angle, with a tolerance of
        // 0.
        for (a in listOf(0f, 1f, 2.5f, 4f, 6f)) assertEquals(1f, RingShape.radiusFactor(64, false, a), 0f)
        for (n in listOf(3, 4, 6)) {
            // arc is the angle between neighbouring vertices. For example, n = 4 gives π/2.
            val arc = (2 * PI / n).toFloat()
            for (k in 0 until n) {
                assertEquals(1f, RingShape.radiusFactor(n, false, k * arc), 1e-4f)
                // Half an arc past a vertex the factor equals cos(π/n). For a square that is
                // cos(π/4) ≈ 0.7071, the radius at an edge midpoint relative to the corner radius.
                assertEquals(cos(PI / n).toFloat(), RingShape.radiusFactor(n, false, (k + 0.5f) * arc), 1e-4f)
            }
            for (a in listOf(0.1f, 0.7f, 2f)) {
                val f = RingShape.radiusFactor(n, false, a)
                // Adding a full turn to the angle must leave the factor unchanged.
                assertEquals(f, RingShape.radiusFactor(n, false, a + (2 * PI).toFloat()), 1e-3f)
            }
        }
    }

    @Test fun concaveStarReachesInnerPointsAt42PercentMidSector() {
        val n = 5; val arc = (2 * PI / n).toFloat()
        // k runs from -1 to n, so vertices at a negative angle and at one full turn are covered as
        // well.
        for (k in -1..n) {
            assertEquals(1f, RingShape.radiusFactor(n, true, k * arc), 1e-4f)
            assertEquals(0.42f, RingShape.radiusFactor(n, true, (k + 0.5f) * arc), 1e-4f)
            // Mirror-symmetric about each vertex and always between the inner and outer points.
            val f = RingShape.radiusFactor(n, true, k * arc + 0.3f)
            assertEquals(f, RingShape.radiusFactor(n, true, k * arc - 0.3f), 1e-4f)
            assertTrue(f in 0.42f..1f)
        }
    }

    // Ring damage
    @Test fun ringBreaksOnceHpReachesZeroOrBelow() {
        val r = Ring(BigNumber(100.0), false, 0f, 64, false, false, 0)
        // applyDamage returns true only once hp reaches zero or below: 100 − 40 leaves 60 and
        // returns false.
        assertFalse(r.applyDamage(BigNumber(40.0)))
        assertEquals(BigNumber(60.0), r.hp)
        assertTrue(r.applyDamage(BigNumber(60.0)))
        // Damage beyond the remaining hp (25 against 10) also counts as a break.
        assertTrue(Ring(BigNumber(10.0), false, 0f, 64, false, false, 0).applyDamage(BigNumber(25.0)))
        // Subtraction across exponents: 1.0 at exponent 40 minus 1.0 at 39 leaves 9.0 at 39. maxHP
        // keeps the starting value.
        val big = Ring(BigNumber(1.0, 40), false, 0f, 64, false, false, 0)
        assertFalse(big.applyDamage(BigNumber(1.0, 39)))
        assertEquals(BigNumber(9.0, 39), big.hp)
        assertEquals(BigNumber(1.0, 40), big.maxHP)
    }

    // GameEngine collisions and gap slips: a level-1 (circle) arena whose active ring has its gap
    // straight down (gapPhase 0), one ball sent from the center.
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }

    private fun arena(dirY: Float, hp: Double = 1000.0): Triple<AppState, GameEngine, Ring> {
        val app = AppState(ApplicationProvider.getApplicationContext<Context>()).also { apps += it }
        // The ball is later placed at (540, 960), which is half of the 1080 by 1920 size passed
        // here.
        val e = GameEngine(app).apply { configure(1080, 1920, 3f) }
        @Suppress("UNCHECKED_CAST") val rings = field(e, "rings").get(e) as ArrayList<Ring>
        val ring = Ring(BigNumber(hp), true, 0f, 64, false, false, 0)
        // The replacement takes over the radius of the ring the engine built, and starts at that
        // radius.
        ring.homeRadius = rings[0].homeRadius; ring.currentRadius = ring.homeRadius
        rings[0] = ring
        @Suppress("UNCHECKED_CAST") val balls = field(e, "balls").get(e) as ArrayList<Any>
        // Only one ball is kept, so any hit or slip comes from that ball.
        while (balls.size > 1) balls.removeAt(1)
        val b = balls[0]
        field(b, "x").setFloat(b, 540f); field(b, "y").setFloat(b, 960f)
        // Negative dirY sends the ball upward into the wall. Positive dirY sends it downward
        // toward the gap. The speed is 1200 either way.
        field(b, "vx").setFloat(b, 0f); field(b, "vy").setFloat(b, dirY * 1200f)
        return Triple(app, e, ring)
    }

    @Test fun ballHittingTheWallBouncesBackAndDamagesTheRing() {
        val (app, e, ring) = arena(-1f)
        val b = (field(e, "balls").get(e) as List<*>)[0]!!
        var n = 0
        // n++ < 20 allows at most 20 frames, which is 1 s of game time, for the first hit to land.
        while (ring.hp == ring.maxHP && n++ < 20) e.update(0.05f)
        // Hit points going from 1000 to 999 show that exactly one hit of 1 landed.
        assertEquals(BigNumber(999.0), ring.hp)
        // Sent back inward at 0.85 of its speed (the restitution), only turned by the jitter.
        val vx = field(b, "vx").getFloat(b); val vy = field(b, "vy").getFloat(b)
        assertTrue(vy > 0f)
        // 0.85 × 1200 = 1020 is the expected speed after the bounce, within 1.
        assertEquals(0.85f * 1200f, hypot(vx, vy), 1f)
        assertEquals(0, app.runKeys)
    }

    @Test fun ballReachingTheGapSlipsThroughClearsTheRingAndEarnsAKey() {
        val (app, e, ring) = arena(1f)
        val rings = field(e, "rings").get(e) as List<*>
        var n = 0
        while (ring in rings && n++ < 20) e.update(0.05f)
        assertFalse(ring in rings)
        // Passing through the gap does no damage to the ring.
        assertEquals(BigNumber(1000.0), ring.hp)
        assertEquals(1, app.runKeys)
        assertEquals(1, app.ringsCleared)
    }

    @Test fun ringBrokenInTheFrameItsShrinkCompletesCrushesNobody() {
        val (app, e, ring) = arena(-1f, hp = 1.0)
        // Setting ringStart 100 back is what, going by the test's name, makes this first frame the
        // one in which the shrink completes. Hit points of 1 let the upward ball break the ring in
        // that same frame.
        field(e, "ringStart").setDouble(e, -100.0)
        e.update(0.05f)
        assertFalse(ring in field(e, "rings").get(e) as List<*>)
        assertEquals(1, app.ringsCleared)
        // Neither flag may be set after the frame, so the ball is not crushed.
        assertFalse(field(e, "awaitingContinue").getBoolean(e))
        assertFalse(field(e, "dead").getBoolean(e))
    }
}
