/*
 * Launches MainActivity through ActivityScenario and works the splash, the menu and the login
 * streak by tapping the rendered nodes. Streak states are made by writing day stamps into the
 * "roundead" preferences before a relaunch, counted in the same local day numbers as today. Each
 * launch closes the previous scenario first, and every AppState it yields is ended after the test.
 */
package com.lanleria.roundead

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanleria.roundead.AppState.StreakStatus
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.ChestTier
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Splash, the menu / world map, the login streak; run as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
class MenuTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The running activity, closed before a relaunch so only one is alive at a time.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val apps = mutableListOf<AppState>()
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("roundead", 0)
    /**
     * The local day number: milliseconds plus the time zone's offset, divided by 86,400,000 ms per
     * day.
     */
    private val today: Int get() = System.currentTimeMillis().let { ((it + TimeZone.getDefault().getOffset(it)) / 86_400_000L).toInt() }

    @After fun close() {
        scenario?.close()
        endAppStates(apps)
    }

    /** Launches MainActivity; on a fresh install accepts the consent screen. */
    private fun launch(): AppState {
        scenario?.close()
        val s = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        lateinit var app: AppState
        s.onActivity { app = it.app }
        apps += app
        // Only a fresh install shows the consent screen; later launches in the same test skip it.
        if (!app.consentGiven) {
            rule.onNodeWithText(tr("consent.checkbox")).performClick()
            rule.onNodeWithText(tr("consent.continue")).performClick()
        }
        return app
    }

    /**
     * 1500 ms is past the 1200 ms splash wait.
     */
    private fun passSplash() { rule.mainClock.advanceTimeBy(1500); rule.waitForIdle() }
    /**
     * Three seconds of main-looper time let a rewarded ad finish.
     */
    private fun runAds() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); rule.waitForIdle() }

    @Test fun splashThenMenu() {
        val app = launch()
        // The logo text is up while the splash is still waiting.
        rule.onNodeWithText("ROUNDEAD").assertExists()
        assertFalse(app.splashDone)
        passSplash()
        assertTrue(app.splashDone)
        rule.onNodeWithText(tr("menu.world", 1)).assertExists()
        rule.onNodeWithText(tr("menu.play", 1)).assertExists()
    }

    @Test fun menuWorldMap() {
        val app = launch(); passSplash()
        // A fresh install has day 1 of the streak waiting; it opens over the menu.
        rule.onNodeWithText(tr("streak.claim")).performClick()
        rule.onNodeWithText(tr("menu.shop")).performClick()
        assertTrue(app.showShop)
        rule.runOnIdle { app.showShop = false }
        // Chests: refused without keys, opened with them.
        val chest = tr("chest.btn", ChestTier.COMMON.displayName)
        rule.onNodeWithText(chest).performClick()
        // With no keys the tap opens nothing.
        rule.onNodeWithText(tr("btn.collect")).assertDoesNotExist()
        // Keys set to exactly the common chest's cost, so opening it leaves 0.
        rule.runOnIdle { app.state.keys = ChestTier.COMMON.keyCost; app.bump() }
        rule.onNodeWithText(chest).performClick()
        assertEquals(0, app.state.keys)
        rule.onNodeWithText(tr("btn.collect")).performClick()
        // The first booster offer is on the map from the start; it is taken through a rewarded ad.
        val offer = app.boosterOffers.first()
        // The offer's button reads its stat label and its multiplier label.
        rule.onNodeWithText("${offer.stat.label} ${offer.stat.multLabel}").performClick()
        runAds()
        // The ad grants the boost and the offer leaves the map.
        assertTrue(offer.stat in app.activeBoosts)
        assertTrue(app.boosterOffers.isEmpty())
        rule.onNodeWithText(tr("menu.play", 1)).performClick()
        assertEquals(Route.GAME, app.route)
        assertEquals(1, app.state.level)
    }

    @Test fun loginStreak() {
        // Fresh install: day 1 is claimed from the overlay, which then closes.
        var app = launch(); passSplash()
        rule.onNodeWithText(tr("streak.subtitle", 1)).assertExists()
        rule.onNodeWithText(tr("streak.claim")).performClick()
        assertEquals(1, prefs.getInt("streakDay", 0))
        // A fresh state starts at 0 diamonds, so day 1 gives 15.
        assertEquals(15, app.state.diamonds)
        assertFalse(app.showStreak)
        // One missed day: the ad keeps the streak (day 2).
        prefs.edit().putInt("streakLastStamp", today - 2).commit()
        app = launch(); passSplash()
        rule.onNodeWithText(tr("streak.saveTitle")).assertExists()
        rule.onNodeWithText(tr("streak.saveAd")).performClick()
        runAds()
        assertEquals(2, prefs.getInt("streakDay", 0))
        assertFalse(app.showStreak)
        // Missed again: starting over gives day 1.
        prefs.edit().putInt("streakLastStamp", today - 2).commit()
        app = launch(); passSplash()
        // Choosing to start over stores day 1 again.
        rule.onNodeWithText(tr("streak.restart")).performClick()
        assertEquals(1, prefs.getInt("streakDay", 0))
        assertFalse(app.showStreak)
    }

    @Test fun streakFollowsDayStamps() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Stores day 4 with the given stamps, builds an AppState without an activity, ends it and
        // returns its streak status.
        fun statusAfter(last: Int, max: Int = last): StreakStatus {
            prefs.edit().putInt("streakDay", 4).putInt("streakLastStamp", last).putInt("streakMaxStamp", max).commit()
            val app = AppState(ctx)
            endAppStates(listOf(app))
            return app.streakStatus
        }
        // Claimed today: nothing to claim; yesterday: claimable; three days ago: reset, where two
        // days ago still offered the ad.
        assertEquals(StreakStatus.CLAIMED_TODAY, statusAfter(today))
        assertEquals(StreakStatus.CLAIMABLE, statusAfter(today - 1))
        assertEquals(StreakStatus.RESET, statusAfter(today - 3))
        // Clock set back below the latest claim: nothing to claim.
        assertEquals(StreakStatus.CLAIMED_TODAY, statusAfter(today - 3, today + 1))
    }
}
