/*
 * Checks AppState's rules by seeding the shared "roundead" preferences or the save file, then
 * building a fresh AppState that reads them when it is constructed. Booster offers, boost expiries
 * and the save are written in the same shapes AppState stores them, so each case is the state
 * after a restart. Every AppState made here is recorded and handed to endAppStates after the test,
 * so instances can be built freely mid-test.
 */
package com.lanleria.roundead

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanleria.roundead.model.BoostOffer
import com.lanleria.roundead.model.BoostStat
import com.lanleria.roundead.model.GameState
import com.lanleria.roundead.model.SaveStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The preferences file AppState reads; mode 0 is private mode.
     */
    private val prefs = ctx.getSharedPreferences("roundead", 0)
    /**
     * Current time in seconds as a Double, the unit of offer spawn times and boost expiries.
     */
    private fun now() = System.currentTimeMillis() / 1000.0

    private val apps = mutableListOf<AppState>()
    private fun app() = AppState(ctx).also { apps += it }

    @After fun endRenderThreads() = endAppStates(apps)

    /** Stores offers and the last spawn time the way AppState keeps them. */
    private fun storeBoosters(lastSpawn: Double, vararg offers: BoostOffer) {
        // commit writes synchronously, so the next AppState constructor already sees the offers
        // and the spawn time, which is kept as whole seconds.
        prefs.edit().putString("boostOffers", Json.encodeToString(ListSerializer(BoostOffer.serializer()), offers.toList()))
            .putLong("boostLastSpawn", lastSpawn.toLong()).commit()
    }

    @Test fun firstLaunchSpawnsAnOfferThatSurvivesARestart() {
        val app = app()
        // A fresh install starts with exactly one offer.
        assertEquals(1, app.boosterOffers.size)
        // A second AppState on the same preferences sees equal offers, so the first one was stored
        // rather than spawned again.
        assertEquals(app.boosterOffers, app().boosterOffers)
        // The stored spawn time is the offer's, so the hourly cooldown runs from it after a restart.
        assertEquals(app.boosterOffers[0].spawn, prefs.getLong("boostLastSpawn", 0).toDouble(), 1.0)
    }

    @Test fun offersLapseAfterTheirWindowAndRespawnHourlyUpToTwo() {
        val t = now()
        // Last spawn 1000 s ago, under an hour: the DAMAGE offer, 1000 s old, has lapsed, the
        // COINS offer, 60 s old, stays, and no new offer spawns.
        storeBoosters(t - 1000, BoostOffer(BoostStat.DAMAGE, t - 1000), BoostOffer(BoostStat.COINS, t - 60))
        assertEquals(listOf(BoostStat.COINS), app().boosterOffers.map { it.stat })
        // Last spawn 3800 s ago, over an hour: one new offer joins COINS, and its stat differs
        // from COINS.
        storeBoosters(t - 3800, BoostOffer(BoostStat.COINS, t - 60))
        val stats = app().boosterOffers.map { it.stat }
        assertEquals(2, stats.size); assertEquals(2, stats.toSet().size)
        // Two hours since the last spawn, but two offers are already up, so the count stays at
        // two.
        storeBoosters(t - 7200, BoostOffer(BoostStat.COINS, t - 60), BoostOffer(BoostStat.CRIT, t - 60))
        assertEquals(2, app().boosterOffers.size)
    }

    @Test fun activeBoostsMultiplyUntilTheyExpire() {
        val t = now()
        // Expiries are a JSON map keyed by lowercase stat: coins ends in 300 s, speed ended 5 s
        // ago.
        prefs.edit().putString("boostExpiry", """{"coins":${t + 300},"speed":${t - 5}}""").commit()
        val app = app()
        assertEquals(listOf(BoostStat.COINS), app.activeBoosts)
        // With the coins boost active, each hit is worth 2.0 coins; the expired speed boost leaves
        // the run speed at 1.0.
        assertEquals(2.0, app.coinsPerHitValue, 1e-9)
        assertEquals(1.0, app.runSpeedMult, 1e-9)
        // Loading also drops the expired entry from the stored map.
        assertFalse(prefs.getString("boostExpiry", "")!!.contains("speed"))
    }

    @Test fun hitsAccumulateFractionalCoins() {
        val app = app()
        app.state.initUpLevels["coinBonus"] = 5 // 1.5 coins per hit
        // A run has to be started before hits count toward runCoins.
        app.play()
        // Three hits at 1.5 make 4.5 and show as 4; a fourth makes 6.0 and shows 6, so the
        // fractional part is carried between hits rather than lost on each one.
        repeat(3) { app.addCoinsForHit() }
        assertEquals(4, app.runCoins)
        app.addCoinsForHit()
        assertEquals(6, app.runCoins)
    }

    @Test fun runUpgradesAreBoughtWithRunCoinsAndResetPerRun() {
        val app = app()
        app.play(); app.runCoins = 21
        // Level 0 costs 10 here: 21 leaves 11.
        app.buyRunUpgrade("coins")
        assertEquals(11, app.runCoins); assertEquals(1, app.runUp["coins"])
        app.buyRunUpgrade("coins") // level 1 costs 12
        // 11 is short of 12, so the purchase is refused and nothing changes.
        assertEquals(11, app.runCoins); assertEquals(1, app.runUp["coins"])
        // One level of the coins run upgrade already makes a hit worth 2.0.
        assertEquals(2.0, app.coinsPerHitValue, 1e-9)
        // Starting another run clears both the run upgrades and the run coins.
        app.play()
        assertTrue(app.runUp.isEmpty()); assertEquals(0, app.runCoins)
    }

    @Test fun saveRoundTripsAndABrokenFileGivesAFreshState() {
        SaveStore.save(ctx, GameState(diamonds = 77, level = 12, cardCopies = mutableMapOf("power" to 3),
            levelCoins = mutableMapOf(4 to 90), language = "ru", ownedSkins = mutableListOf("default", "neon")))
        val back = SaveStore.load(ctx)
        assertEquals(listOf(77, 12, 3, 90), listOf(back.diamonds, back.level, back.cardCopies["power"], back.levelCoins[4]))
        assertEquals("ru", back.language); assertEquals(listOf("default", "neon"), back.ownedSkins)
        // The file SaveStore writes in the app's files directory.
        val file = File(ctx.filesDir, "roundead_save.json")
        // An unknown key does not stop loading; the known field still comes back.
        file.writeText("""{"diamonds":9,"fromANewerVersion":true}""")
        assertEquals(9, SaveStore.load(ctx).diamonds)
        // Cut-off JSON: AppState falls back to a fresh state with 0 diamonds and level 1.
        file.writeText("""{"diamonds": 5, "level": """)
        val fresh = app().state
        assertEquals(listOf(0, 1), listOf(fresh.diamonds, fresh.level))
    }
}
