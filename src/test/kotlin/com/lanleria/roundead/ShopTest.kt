package com.lanleria.roundead

import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.Skins
import com.lanleria.roundead.monetization.AdService
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class ShopTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun end() = endAppStates(listOf(rule.activity.app))
    private val app get() = rule.activity.app

    /** Fresh install: accept the consent screen, skip the splash, close the streak offer the menu
     *  opens, then open the shop from the menu. */
    private fun openShop() {
        rule.onNodeWithText(tr("consent.checkbox")).performClick()
        rule.onNodeWithText(tr("consent.continue")).performClick()
        rule.runOnUiThread { app.splashDone = true }
        rule.waitForIdle()
        if (app.showStreak) rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(tr("menu.shop")).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(tr("shop.title")).assertExists()
    }

    /** Lets the stand-in ad play (2 s) and the screen settle. */
    private fun playAd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForIdle()
    }

    private fun tapSkin(nameKey: String) {
        // The shop's grid is drawn over the menu's list: the last scrollable one.
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(tr(nameKey)))
        rule.onNodeWithText(tr(nameKey)).performClick()
        rule.waitForIdle()
    }

    // Daily gift, free key by ad, skins bought / refused / equipped.
    @Test fun shopDailyGiftFreeKeyAndSkins() {
        openShop()
        rule.onNodeWithText(tr("daily.free")).performClick()
        rule.waitForIdle()
        assertEquals(2, app.state.keys); assertEquals(10, app.state.diamonds)
        rule.onNodeWithText(tr("daily.left", 4, 5)).assertExists()

        rule.onNodeWithText(tr("adshop.keys.title")).performClick()
        assertTrue(app.ads.isPresenting)
        playAd()
        assertEquals(3, app.state.keys)

        tapSkin("skin.silver.name") // 10 diamonds < 500: refused
        assertFalse(app.state.ownsSkin("silver"))
        rule.runOnUiThread { app.state.diamonds = Skins.COSMETIC_PRICE; app.bump() }
        tapSkin("skin.silver.name")
        assertTrue(app.state.ownsSkin("silver")); assertEquals("silver", app.state.equippedSkin)
        assertEquals(0, app.state.diamonds)
        tapSkin("skin.default.name") // owned: equips
        assertEquals("default", app.state.equippedSkin)
    }

    // A loaded ad presents, then rewards after it plays; no loaded ad completes with false.
    @Test fun rewardedAdLoadShowReward() {
        openShop()
        var got: Boolean? = null
        rule.runOnUiThread { app.ads.showRewarded("test") { got = it } }
        rule.waitForIdle()
        assertTrue(app.ads.isPresenting); assertNull(got)
        rule.onNodeWithText(tr("ad.rewardSoon")).assertExists() // the overlay while it plays
        playAd()
        assertEquals(true, got); assertFalse(app.ads.isPresenting)

        val fresh = AdService(rule.activity).apply { activity = rule.activity }
        fresh.showRewarded("none") { got = it }
        assertEquals(false, got)
    }

    // Daily rollover: a new day resets the count; a clock set back keeps it.
    @Test fun dailyRollover() {
        val now = System.currentTimeMillis()
        val today = ((now + TimeZone.getDefault().getOffset(now)) / 86_400_000L).toInt()
        val prefs = rule.activity.getSharedPreferences("roundead", 0)
        prefs.edit().putInt("dailyMaxDay", today - 1).putInt("dailyDay", today - 1).putInt("dailyCount", 5).commit()
        rule.runOnUiThread { app.rolloverDailyIfNeeded() }
        assertEquals(5, app.dailyClaimsLeft)
        prefs.edit().putInt("dailyMaxDay", today + 1).putInt("dailyDay", today + 1).putInt("dailyCount", 3).commit()
        rule.runOnUiThread { app.rolloverDailyIfNeeded() }
        assertEquals(2, app.dailyClaimsLeft)
    }
}
