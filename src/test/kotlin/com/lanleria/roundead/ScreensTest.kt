/*
 * Drives the real MainActivity under Robolectric on a 411 by 1000 dp screen and checks one screen
 * or lifecycle behaviour per test through the Compose test rule. Most tests first call start,
 * which accepts consent, ends the splash and closes the streak offer. They then flip AppState
 * flags through show to open a screen directly, without navigating to it. Assertions read
 * AppState, the roundead shared preferences, intents recorded by the application shadow, log lines
 * under the AppMetrica tag, and private audio fields reached by reflection. After each test,
 * endAppStates stops the music thread and flushes Compose state so the next test can go idle.
 */
package com.lanleria.roundead

import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.os.VibratorManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.lanleria.roundead.audio.MusicSynth
import com.lanleria.roundead.audio.SoundFX
import com.lanleria.roundead.core.I18n
import com.lanleria.roundead.core.Lang
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.Cards
import com.lanleria.roundead.model.ChestReward
import com.lanleria.roundead.model.ChestTier
import com.lanleria.roundead.model.InitialUpgrades
import com.lanleria.roundead.model.Leaderboard
import com.lanleria.roundead.model.ProfileCatalog
import com.lanleria.roundead.model.Rarity
import com.lanleria.roundead.ui.ChestOpenView
import com.yandex.mobile.ads.common.YandexAds
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The app as launched from its manifest: one test per screen or lifecycle behaviour. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class ScreensTest {
    /**
     * Launches MainActivity from the manifest before each test. rule.activity is then the live
     * activity, and its app is the AppState every test works on.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Runs after every test, including failing ones, on the single AppState this activity built.
     */
    @After fun end() = endAppStates(listOf(rule.activity.app))

    /**
     * Mode 0 is MODE_PRIVATE. The name must match the file the app writes, or the preference
     * assertions read an empty store.
     */
    private val prefs get() = rule.activity.getSharedPreferences("roundead", 0)
    /**
     * Pops the next intent the activity started, so each call consumes one. With nothing started
     * it returns null, and the dataString access that follows throws.
     */
    private fun nextUrl() = shadowOf(rule.activity.application).nextStartedActivity
    /** Clickable nodes with no text: star icons, colour swatches. */
    private val bare = hasClickAction() and !hasText("", substring = true)
    /**
     * Counts back from the end of the bare nodes in tree order: fromEnd 1 is the last node and 5
     * is the fifth from last. With fewer bare nodes than fromEnd, the index goes negative and the
     * lookup fails.
     */
    private fun lastBare(fromEnd: Int = 1) =
        rule.onAllNodes(bare).let { it[it.fetchSemanticsNodes().size - fromEnd] }

    /**
     * Goes through the dispatcher, so the app's registered back callbacks handle it as they would
     * a real back press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Ticks the consent box and continues, as a user does; then the splash is over, and the
     *  login-streak offer the menu opens on a fresh install is closed with back. */
    private fun start(): AppState {
        rule.onNodeWithText(tr("consent.checkbox")).performClick()
        rule.onNodeWithText(tr("consent.continue")).performClick()
        val app = rule.activity.app
        // Set directly rather than waiting out the splash.
        app.splashDone = true
        rule.waitForIdle()
        // Back is pressed only while the offer is showing, so no other layer gets closed by
        // mistake.
        if (app.showStreak) back()
        rule.waitForIdle()
        return app
    }

    /**
     * Runs the changes with the AppState as receiver, then waits for recomposition so the next
     * lookup sees the new screen.
     */
    private fun show(app: AppState, set: AppState.() -> Unit) { app.set(); rule.waitForIdle() }

    /**
     * Runs before any start call. The ads SDK must already be initialised without user consent and
     * bound to this activity, and the consent screen must be shown and logged as a screen view.
     */
    @Test fun startShowsConsentFirst() {
        assertTrue(rule.activity.application is RounDeadApp)
        // Drains queued main-looper work before the SDK state is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(YandexAds.isInitialized())
        assertFalse(YandexAds.getUserConsent())
        assertTrue(rule.activity.app.ads.activity === rule.activity)
        rule.onNodeWithText(tr("consent.title")).assertIsDisplayed()
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg.startsWith("event screen_view {screen=consent") })
    }

    @Test fun consentLinksOpenAndAcceptIsStored() {
        rule.onNodeWithText(tr("consent.openPolicy")).performClick()
        // Each link click starts one view intent, and nextUrl takes them in the order they were
        // started.
        assertEquals("https://studio.example/privacy", nextUrl().dataString)
        rule.onNodeWithText(tr("consent.openTerms")).performClick()
        assertEquals("https://studio.example/terms", nextUrl().dataString)
        rule.onNodeWithText(tr("consent.continue")).performClick() // not ticked yet: no effect
        assertFalse(rule.activity.app.consentGiven)
        // start ticks the box, so the same continue button now records consent in AppState, the
        // preferences and the ads SDK.
        val app = start()
        assertTrue(app.consentGiven && prefs.getBoolean("consent", false) && YandexAds.getUserConsent())
    }

    /**
     * Clicking an upgrade's name buys one level. The level goes from 0 to 1 and diamonds drop by
     * cost(0), the price of that first level.
     */
    @Test fun upgradesBoughtWithDiamonds() {
        val app = start()
        val up = InitialUpgrades.by("baseDamage")
        show(app) { state.diamonds = 100; showUpgrades = true }
        rule.onNodeWithText(tr(up.name)).performClick()
        assertEquals(1, app.state.upLevel(up.id))
        assertEquals(100 - up.cost(0), app.state.diamonds)
    }

    /**
     * Owning a copy leaves a card unopened, and opening it sets level 1. The second half opens a
     * common chest and renders the reward view in place of the app's content.
     */
    @Test fun cardsGridDetailUpgradeAndChestWithKeys() {
        val app = start()
        show(app) { state.cardCopies["greed"] = 1; showCards = true }
        rule.onNodeWithText(Rarity.BASE.title.uppercase()).assertIsDisplayed()
        rule.onNodeWithText(Cards.by("greed").localizedName).performClick()
        rule.onNodeWithText(tr("card.notOpened")).assertIsDisplayed()
        rule.onNodeWithText(tr("btn.open")).performClick()
        assertEquals(1, app.state.cardLevel("greed"))
        rule.onNodeWithText(tr("card.level", 1)).assertIsDisplayed()

        // Exactly the key cost, so a successful open must leave zero keys.
        app.state.keys = ChestTier.COMMON.keyCost
        lateinit var reward: ChestReward
        var collected = false
        rule.runOnUiThread {
            // openChest returns null when it cannot open, and the !! turns that into a test
            // failure. This runs on the UI thread together with setContent.
            reward = app.openChest(ChestTier.COMMON)!!
            rule.activity.setContent { ChestOpenView(app, reward, false) { collected = true } }
        }
        assertEquals(0, app.state.keys)
        // Expects the greed copy to be used up by opening the card, so every copy still counted is
        // one of the reward's card IDs.
        assertEquals(reward.cardIDs.size, app.state.cardCopies.values.sum())
        rule.onNodeWithText("+${reward.diamonds}").assertIsDisplayed()
        rule.onNodeWithText(tr("btn.collect")).performClick()
        assertTrue(collected)
    }

    @Test fun settingsTogglesLanguageLinksFeedbackAndReset() {
        val app = start()
        show(app) { state.diamonds = 50; showSettings = true }
        // The first three toggleables in tree order are taken as music, sound and haptics. A
        // single click each must leave all three off, both in state and in the players.
        rule.onAllNodes(isToggleable()).apply { (0..2).forEach { get(it).performClick() } }
        with(app.state) { assertFalse(musicOn || soundOn || hapticsOn) }
        assertFalse(app.synth.enabled || app.sfx.enabled || app.haptics.enabled)
        // Choosing RU switches I18n.lang at once, and tr then returns Russian text. The title
        // lookup therefore checks that the screen redrew in the new language.
        rule.onNodeWithText("RU").performClick()
        assertEquals(Lang.RU, I18n.lang)
        rule.onNodeWithText(tr("settings.title")).assertIsDisplayed() // "НАСТРОЙКИ"
        // tr now reads Russian, so the system option is found by its Russian label. Under the
        // test's default locale, the system setting resolves back to EN.
        rule.onNodeWithText(tr("lang.system")).performClick()
        assertEquals("system" to Lang.EN, app.state.language to I18n.lang)
        rule.onNodeWithText(tr("settings.privacy")).performClick()
        assertEquals("https://studio.example/privacy", nextUrl().dataString)
        rule.onNodeWithText(tr("feedback.entry")).performClick()
        assertTrue(app.showFeedback)
        // Feedback is closed by flag so the reset button beneath it can be reached.
        show(app) { showFeedback = false }
        // Reset asks for confirmation first. Only the confirm button wipes progress, taking
        // diamonds from 50 to 0, and it also closes settings.
        rule.onNodeWithText(tr("settings.reset")).performClick()
        rule.onNodeWithText(tr("settings.resetConfirmTitle")).assertIsDisplayed()
        rule.onNodeWithText(tr("settings.resetConfirm")).performClick()
        assertEquals(0, app.state.diamonds)
        assertFalse(app.showSettings)
    }

    @Test fun profileNameIconAndColour() {
        val app = start()
        show(app) { showProfile = true }
        // onNode fails unless exactly one editable field is on screen.
        rule.onNode(hasSetTextAction()).performTextInput("Ann")
        // The icon is picked by the text of catalog entry 3, and the stored index must be that
        // same 3.
        rule.onNodeWithText(ProfileCatalog.icons[3]).performClick()
        lastBare().performClick() // the last colour swatch
        assertEquals("Ann", prefs.getString("profileName", null))
        assertEquals(3, prefs.getInt("profileIcon", 0))
        // The last swatch is stored as the final catalog index, colors.size minus 1.
        assertEquals(ProfileCatalog.colors.size - 1, prefs.getInt("profileColor", 0))
        assertEquals("Ann", app.displayName)
    }

    @Test fun leaderboardShowsEntriesAndBotsCaption() {
        val app = start()
        show(app) { state.endlessBest = 500; showLeaderboard = true }
        // With an endless best of 500, the player is expected at rank 4 out of the board's total.
        rule.onNodeWithText(tr("lb.yourRank", 4, Leaderboard.totalPlayers)).assertIsDisplayed()
        rule.onNodeWithText("VoidRunner").assertIsDisplayed()
        rule.onNodeWithText(tr("lb.you")).assertIsDisplayed()
        // The last scrollable node is the leaderboard list drawn over the menu. The bots caption
        // lies below the fold and must be scrolled into view before it counts as displayed.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(tr("lb.bots")))
        rule.onNodeWithText(tr("lb.bots")).assertIsDisplayed()
    }

    @Test fun chestInfoListsTiersAndCloses() {
        val app = start()
        show(app) { showChestInfo = true }
        rule.onNodeWithText(tr("chestInfo.title")).assertIsDisplayed()
        // A tier name may match several nodes, so the last match is the one checked.
        ChestTier.entries.forEach { rule.onAllNodesWithText(it.displayName).onLast().assertIsDisplayed() }
        rule.onAllNodesWithText(tr("common.close")).onLast().performClick()
        assertFalse(app.showChestInfo)
    }

    @Test fun rateUsAfterProgressLeadsToMailedFeedback() {
        val app = start()
        // Set before show so that the prompt's conditions hold: level 6 reached and the tutorial
        // done.
        app.state.maxLevelReached = 6; app.tutorialDone = true
        // Called inside show, so the UI is idle with whatever prompt the call opened.
        show(app) { maybeAskRateUs() }
        rule.onNodeWithText(tr("rate.title")).assertIsDisplayed()
        lastBare(5).performClick() // one star of five
        // A low rating closes the prompt, stores rateAsked, and routes to the feedback form
        // instead.
        assertFalse(app.showRateUs)
        assertTrue(prefs.getBoolean("rateAsked", false))
        rule.onNodeWithText(tr("feedback.title")).assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("Too hard")
        rule.onNodeWithText(tr("feedback.send")).performClick()
        // Sending starts a SENDTO mail intent whose body begins with the typed text, and then
        // closes the form.
        val mail = nextUrl()
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@mail.example", mail.action to mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Too hard"))
        assertFalse(app.showFeedback)
    }

    @Test fun progressSurvivesRestartAndCorruptSaveStartsFresh() {
        start().apply { state.level = 7; state.diamonds = 42; setSound(false) } // setSound saves
        // recreate destroys and rebuilds the activity, and the values are then read from the new
        // activity's app.
        rule.activityRule.scenario.recreate()
        with(rule.activity.app) { assertEquals(Triple(7, 42, false), Triple(state.level, state.diamonds, state.soundOn)) }
        // Truncated JSON. The next launch must fall back to defaults: level 1, 0 diamonds and
        // sound back on.
        File(rule.activity.filesDir, "roundead_save.json").writeText("{\"level\": \"oops")
        rule.activityRule.scenario.recreate()
        with(rule.activity.app.state) { assertEquals(Triple(1, 0, true), Triple(level, diamonds, soundOn)) }
    }

    @Test fun soundHapticsAndMusicPausedWithActivity() {
        val app = start()
        rule.runOnUiThread { assertTrue(app.grantDaily()) } // reward sound + strong buzz
        // The pool is private, so reflection fetches it to read the shadow's record of played
        // paths.
        val pool = SoundFX::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(app.sfx) as SoundPool
        assertTrue(shadowOf(pool).wasPathPlayed(File(rule.activity.cacheDir, "sfx_reward.wav").absolutePath))
        val vib = rule.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The vibrator shadow keeps the duration of the last vibration.
        assertEquals(40L, shadowOf(vib).milliseconds)
        val paused = MusicSynth::class.java.getDeclaredField("paused").apply { isAccessible = true }
        assertFalse(paused.getBoolean(app.synth))
        // Moving down to STARTED pauses the activity, and the synth's paused flag must follow.
        // Returning to RESUMED clears it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(paused.getBoolean(app.synth))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(paused.getBoolean(app.synth))
    }

    @Test fun analyticsEventsReachAppMetrica() {
        val app = start()
        // Robolectric captures log output, so events the analytics layer logs under this tag can
        // be read here.
        val events = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
        // Accepting consent in start must log an event carrying the consent version and this
        // player's ID.
        assertTrue(events.any { it.startsWith("event consent_accepted") && "version=1" in it && "player_id=${app.userID}" in it })
    }

    /**
     * With two overlays open, each back press closes only the topmost, profile before settings.
     */
    @Test fun backClosesTopOverlayFirst() {
        val app = start()
        show(app) { showSettings = true; showProfile = true }
        back()
        assertFalse(app.showProfile)
        assertTrue(app.showSettings)
        back()
        assertFalse(app.showSettings)
    }
}
