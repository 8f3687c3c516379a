/*
 * Drives the whole app on Robolectric as a player would: through the consent screen, the splash
 * and the first streak claim to the menu, then into runs. After a run is requested, the test finds
 * the GameSurfaceView in the window, sizes its fake surface and reads the view's private engine by
 * reflection. From there the test calls update itself, which lets a level play out in seconds and
 * be checked frame by frame. Rewarded ads are let to finish by idling the main looper. Together
 * the tests cover a win with its bonuses, death and continue, pause and leaving, endless and grind
 * runs, the tutorial with onboarding, and tilt steering.
 */
package com.lanleria.roundead

import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.game.GameEngine
import com.lanleria.roundead.game.GameSurfaceView
import com.lanleria.roundead.model.RunUpgrades
import java.time.Duration
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The game screen from the menu on: GameSurfaceView and GameEngine run through the view's
 *  SurfaceHolder callbacks (Robolectric creates no surface by itself), the engine stepped in
 *  50 ms frames where a whole level has to pass. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class GameTest {
    /** A gravity sensor exists before the activity builds AppState, whose MotionProvider picks it. */
    @get:Rule(order = 0) val gravitySensor = object : ExternalResource() {
        // Adds a gravity sensor to the shadow SensorManager.
        override fun before() { shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)) }
    }
    /**
     * Order 1, so the activity is launched only after the sensor rule has run.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Ends the activity's AppState after each test.
     */
    @After fun end() = endAppStates(listOf(rule.activity.app))
    /**
     * Set in toMenu, so every test has to call toMenu before touching app.
     */
    private lateinit var app: AppState

    /**
     * The SensorManager the app sees; !! makes a missing service fail at once.
     */
    private fun sensors() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!

    /** Consent accepted on its screen, the splash run out, a first-day streak claimed: the menu. */
    private fun toMenu(tutorialDone: Boolean = true) {
        // The checkbox has to be ticked before continue goes on.
        rule.onNodeWithText(tr("consent.checkbox")).performClick()
        rule.onNodeWithText(tr("consent.continue")).performClick()
        // 2000 ms on the Compose clock is past the 1200 ms splash wait.
        rule.mainClock.advanceTimeBy(2000)
        app = rule.activity.app
        rule.waitForIdle()
        // A fresh install has day 1 of the streak waiting, and claiming it closes the overlay.
        if (app.showStreak) rule.onNodeWithText(tr("streak.claim")).performClick()
        assertEquals(Route.MENU, app.route)
        // Marking the tutorial done keeps its coach from holding the run; the tutorial test passes
        // false.
        if (tutorialDone) rule.runOnIdle { app.completeTutorial() }
    }

    private fun surface(): GameSurfaceView {
        rule.waitForIdle()
        // Depth-first search of the view tree for the first GameSurfaceView.
        fun find(v: View): GameSurfaceView? = v as? GameSurfaceView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails the test here if no game surface is in the window.
        return find(rule.activity.window.decorView)!!
    }

    /**
     * Reads the view's private engine field by reflection.
     */
    private fun engine(v: GameSurfaceView) =
        GameSurfaceView::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(v) as GameEngine

    /** The run's surface gets its size, which starts the engine's run. */
    private fun sized(v: GameSurfaceView = surface()): GameEngine {
        // The fake holder reports the view's laid-out size as the surface size.
        shadowOf(v).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, v.width, v.height)
        rule.waitForIdle()
        return engine(v)
    }

    private fun play(endless: Boolean = false, grind: Boolean = false): GameEngine {
        // requestPlay runs on the UI thread, then the new run's surface is sized and its engine
        // returned.
        rule.runOnIdle { app.requestPlay(endless, grind) }
        return sized()
    }

    /** Steps the engine in 50 ms frames until [done]. */
    private fun GameEngine.runUntil(done: () -> Boolean) {
        var n = 0
        // Capped at 40,000 frames, 2000 s of game time, so a run that never reaches done ends in
        // the assertion below instead of looping forever.
        while (!done() && n++ < 40_000) update(0.05f)
        // Lets Compose catch up with the state before the check and any UI queries that follow.
        rule.waitForIdle()
        assertTrue(done())
    }

    private fun click(key: String) {
        val node = rule.onNodeWithText(tr(key))
        // performScrollTo throws where the node is not inside a scrollable container; runCatching
        // swallows that and the click still goes ahead.
        runCatching { node.performScrollTo() } // only the result scrolls
        node.performClick()
    }
    /**
     * Fails the test when no node shows the text.
     */
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()

    /** Lets a rewarded ad of the stand-in SDK play to its reward. */
    private fun watchAd() {
        // The ad label must be on screen; three seconds of main-looper time let the ad play out,
        // and isPresenting being false confirms it closed.
        shown(tr("ad.label"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForIdle()
        assertFalse(app.ads.isPresenting)
    }

    @Test fun playLevelToItsResultAndNext() {
        toMenu()
        rule.runOnIdle { app.requestPlay() }
        val v = surface()
        val holder = shadowOf(v).fakeSurfaceHolder
        // The view's own render thread runs the engine until the first ring is gone.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, v.width, v.height)
        val t0 = System.nanoTime()
        // Polls every 20 ms of real time, for at most 30 s (30,000,000,000 ns), until a ring is
        // cleared.
        while (app.ringsCleared == 0 && System.nanoTime() - t0 < 30_000_000_000L) Thread.sleep(20)
        // After the surface is reported destroyed, the rest of the test steps the engine itself.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        rule.waitForIdle()
        assertTrue(app.ringsCleared > 0)
        shown(tr("game.level", 1))
        // Level 1 has 6 rings; the HUD shows the cleared count against that.
        shown(tr("game.ringsLeft", app.ringsCleared, 6))

        val e = engine(v)
        val up = RunUpgrades.by("coins")
        // Plays on until the first level of the coins run upgrade is affordable.
        e.runUntil { app.runCoins >= up.cost(0) }
        val coins = app.runCoins
        // One tap buys one level and takes exactly its cost from the run coins.
        rule.onNodeWithText(tr("ru.coins")).performClick()
        assertEquals(1, app.runUp["coins"])
        assertEquals(coins - up.cost(0), app.runCoins)
        shown(tr("ru.coins.value", RunUpgrades.value(1)))
        // Holding the button keeps buying.
        e.runUntil { app.runCoins >= up.cost(1) + up.cost(2) }
        // Coins for levels 1 and 2 are on hand; holding for 700 ms on the Compose clock must buy
        // both, which brings the level to at least 3.
        rule.onNodeWithText(tr("ru.coins")).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(700)
        rule.onNodeWithText(tr("ru.coins")).performTouchInput { up() }
        assertTrue(app.runUp["coins"]!! >= 3)

        // Plays the level out; it has to end as a win, which moves the saved level to 2.
        e.runUntil { app.gameOver || app.continueOffer }
        assertTrue(app.levelWon)
        assertEquals(2, app.state.level)
        shown(tr("result.win.title", 1))
        // The win screen lists its bonus header and both ad offers.
        listOf("bonus.header", "ad.x2level", "ad.freeChest").forEach { shown(tr(it)) }
        val diamonds = app.state.diamonds
        val runDiamonds = app.runDiamonds
        // After the double-reward ad, the saved diamonds grow by the run's diamonds once more.
        click("ad.doubleReward")
        watchAd()
        shown(tr("reward.doubled"))
        assertEquals(diamonds + runDiamonds, app.state.diamonds)
        val cards = app.state.cardCopies.values.sum()
        // The free chest also goes through an ad; collecting it adds card copies.
        click("ad.freeChest")
        watchAd()
        click("btn.collect")
        assertTrue(app.state.cardCopies.values.sum() > cards)

        // Continue starts a new run, so the run generation goes up by one.
        val gen = app.runGeneration
        click("btn.continue")
        assertEquals(gen + 1, app.runGeneration)
        assertFalse(app.gameOver)
        // The next run's surface has to be sized again before its HUD shows level 2.
        sized()
        shown(tr("game.level", 2))
        // Level 2 has 9 rings, none cleared yet.
        shown(tr("game.ringsLeft", 0, 9))
    }

    @Test fun deathOffersContinueGiveUpShowsLossAdRevives() {
        toMenu()
        // At level 100 the run ends in a crushing ring, which brings up the continue offer.
        app.state.level = 100
        var e = play()
        e.runUntil { app.continueOffer }
        shown(tr("continue.sub"))
        // Giving up ends the run as a loss: no win, and no bonus header on the result.
        click("continue.giveUp")
        e.runUntil { app.gameOver }
        assertFalse(app.levelWon)
        shown(tr("result.lose.sub"))
        rule.onNodeWithText(tr("bonus.header")).assertDoesNotExist()

        click("btn.retry")
        // Retry builds a new run whose surface has to be sized again.
        e = sized()
        assertFalse(app.gameOver)
        e.runUntil { app.continueOffer }
        val cleared = app.ringsCleared
        // Watching the ad revives; one more frame applies it and the crushing ring counts as
        // cleared.
        click("continue.watch")
        watchAd()
        e.update(0.05f)
        rule.waitForIdle()
        // The crushing ring broke and the run goes on.
        assertEquals(cleared + 1, app.ringsCleared)
        assertFalse(app.continueOffer || app.gameOver)
        rule.onNodeWithText(tr("continue.sub")).assertDoesNotExist()
    }

    @Test fun pauseResumeAndLeaveWithConfirmation() {
        toMenu()
        // The saved diamonds before the run, compared again after leaving.
        val diamonds = app.state.diamonds
        val e = play()
        e.runUntil { app.runDiamonds > 0 }
        // The pause button is found by its content description.
        rule.onNodeWithContentDescription(tr("paused")).performClick()
        shown(tr("paused")); shown(tr("stats.title")); shown(tr("stats.balls"))
        val coins = app.runCoins
        // 200 frames, 10 s of game time, while paused leave the run coins unchanged.
        repeat(200) { e.update(0.05f) }
        assertEquals(coins, app.runCoins)

        click("btn.resume")
        rule.onNodeWithText(tr("paused")).assertDoesNotExist()
        // Once resumed, the run earns coins again.
        e.runUntil { app.runCoins > coins }

        rule.onNodeWithContentDescription(tr("paused")).performClick()
        // Leaving asks for confirmation first; cancel closes the dialog and the run stays.
        click("pause.home")
        shown(tr("pause.home.confirm")); shown(tr("pause.home.warn"))
        click("common.cancel")
        rule.onNodeWithText(tr("pause.home.confirm")).assertDoesNotExist()
        click("pause.home")
        click("pause.home.leave")
        assertEquals(Route.MENU, app.route)
        // A normal run left early gives up what it earned.
        assertEquals(diamonds, app.state.diamonds)
    }

    @Test fun endlessAndGrindRunsWithTheirBestAndResult() {
        toMenu()
        val e = play(endless = true)
        // A first endless run starts with 0 rings cleared and a best of 0.
        shown(tr("endless.hud", 0, 0))
        e.runUntil { app.continueOffer }
        click("continue.giveUp")
        e.runUntil { app.gameOver }
        val n = app.ringsCleared
        assertTrue(n > 0)
        // The count of the first endless run becomes the best.
        assertEquals(n, app.state.endlessBest)
        shown(tr("endless.title")); shown(tr("endless.destroyed", n))
        shown(tr("endless.newBest")); shown(tr("endless.best", n))

        click("btn.map")
        // A grind run shows the endless best n in its HUD from the start.
        val g = play(endless = true, grind = true)
        shown(tr("endless.hud", 0, n))
        g.runUntil { app.runDiamonds > 0 }
        val diamonds = app.state.diamonds
        rule.onNodeWithContentDescription(tr("paused")).performClick()
        click("pause.home")
        // A grind run has its own warning; leaving it keeps the saved diamonds where they were
        // mid-run.
        shown(tr("pause.home.warnGrind"))
        click("pause.home.leave")
        assertEquals(Route.MENU, app.route)
        assertEquals(diamonds, app.state.diamonds)
    }

    @Test fun tutorialCoachChestAndOnboarding() {
        toMenu(tutorialDone = false)
        val e = play()
        // The coach holds the run until its last step.
        repeat(400) { e.update(0.05f) }
        // 400 frames, 20 s of game time, pass without a ring cleared.
        assertEquals(0, app.ringsCleared)
        // Three steps go on with next; the fourth starts the run.
        for (step in listOf("tut.s1", "tut.s2", "tut.s3")) { shown(tr(step)); click("tut.next") }
        shown(tr("tut.s4"))
        click("tut.start")
        rule.onNodeWithText(tr("tut.s4")).assertDoesNotExist()

        e.runUntil { app.gameOver || app.continueOffer }
        assertTrue(app.levelWon)
        // The tutorial win gives a reward chest; once it is opened and collected, the app is back
        // on the menu, onboarding waits at TAP_UPGRADES, and the chest has added one power card
        // copy.
        shown(tr("tut.reward.title"))
        click("tut.reward.open")
        click("btn.collect")
        assertEquals(Route.MENU, app.route)
        assertEquals(OnboardStep.TAP_UPGRADES, app.onboard)
        assertEquals(1, app.state.cardCopies["power"])

        // Each tap moves onboarding one step: upgrades, buy damage, cards, open a card, and the
        // last step marks the tutorial done.
        click("menu.upgrades")
        assertEquals(OnboardStep.BUY_DAMAGE, app.onboard)
        click("iu.baseDamage.name")
        assertEquals(OnboardStep.TAP_CARDS, app.onboard)
        click("menu.cards")
        assertEquals(OnboardStep.OPEN_CARD, app.onboard)
        click("card.power.name")
        click("btn.open")
        assertTrue(app.tutorialDone)
        assertEquals(OnboardStep.NONE, app.onboard)
    }

    @Test fun tiltSteersTheBalls() {
        toMenu()
        val e = play()
        // The engine's first ball, read from the private balls list by reflection; its vx and vy
        // are read the same way.
        val ball = (GameEngine::class.java.getDeclaredField("balls").apply { isAccessible = true }.get(e) as List<*>)[0]!!
        fun vel(name: String) = ball.javaClass.getDeclaredField(name).apply { isAccessible = true }.getFloat(ball)
        // Returns the change in velocity over one 0.02 s frame.
        fun frame(): Pair<Float, Float> {
            val vx = vel("vx"); val vy = vel("vy")
            e.update(0.02f)
            return (vel("vx") - vx) to (vel("vy") - vy)
        }
        // Flat: the ball keeps its velocity between walls.
        assertEquals(0f to 0f, frame())
        // Tilted to the right: ten gravity readings, low-passed by MotionProvider.
        val sm = sensors()
        // Ten readings of 9.81 along x, a full tilt to the right.
        repeat(10) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_GRAVITY)!!).setValues(floatArrayOf(9.81f, 0f, 0f)).build())
        }
        // Low-passed with a factor of 0.8 from 0, n full readings give 1 - 0.8^n; for 10 that is
        // about 0.8926.
        val tilt = 1 - 0.8.pow(10).toFloat()
        assertEquals(tilt, app.motion.screenX, 1e-4f)
        val (dvx, dvy) = frame()
        val density = rule.activity.resources.displayMetrics.density
        // Full tilt accelerates at 560 dp per second squared, scaled by density and the frame:
        // 0.8926 × 560 × 0.02 is about 10.0 per density unit.
        assertEquals(tilt * 560f * density * 0.02f, dvx, 1e-3f)
        // A tilt along x alone leaves vy unchanged.
        assertEquals(0f, dvy, 1e-6f)
    }
}
