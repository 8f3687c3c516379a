/*
 * Holds the app's one mutable model. It loads the saved GameState, owns the audio, haptics, motion
 * and ad services, and exposes Compose-observed flags for navigation, overlays, the run HUD, the
 * daily bonus, the login streak and map boosters. A run starts with play, then gets
 * addCoinsForHit, didEarnKeys and didEarnDiamonds, and ends with onLevelComplete or onDeath; the
 * UI flags these change go through postUi, and rev is bumped to force recomposition. Meta actions
 * change state and then call save and bump, while streak, daily, booster, profile and tutorial
 * values live in a separate preferences file.
 */
package com.lanleria.roundead

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanleria.roundead.audio.Haptics
import com.lanleria.roundead.audio.MusicSynth
import com.lanleria.roundead.audio.SoundFX
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.I18n
import com.lanleria.roundead.core.MotionProvider
import com.lanleria.roundead.model.BallSkin
import com.lanleria.roundead.model.BoostCfg
import com.lanleria.roundead.model.BoostOffer
import com.lanleria.roundead.model.BoostStat
import com.lanleria.roundead.model.ChestReward
import com.lanleria.roundead.model.ChestTier
import com.lanleria.roundead.model.GameState
import com.lanleria.roundead.model.InitialUpgrade
import com.lanleria.roundead.model.InitialUpgrades
import com.lanleria.roundead.model.LoginStreak
import com.lanleria.roundead.model.ProfileCatalog
import com.lanleria.roundead.model.RunUpgrades
import com.lanleria.roundead.model.SaveStore
import com.lanleria.roundead.model.StreakReward
import com.lanleria.roundead.model.World
import com.lanleria.roundead.model.Worlds
import com.lanleria.roundead.monetization.AdService
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** App-wide state: wraps [GameState] and the game's services. */
class AppState(private val ctx: Context) {
    /**
     * Key-value file kept apart from SaveStore, so resetProgress has to clear its streak, daily
     * and tutorial keys by name.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("roundead", Context.MODE_PRIVATE)
    /**
     * Reassigned by resetProgress; every method here reads it through this property when it runs.
     */
    var state: GameState = SaveStore.load(ctx)
    val ads = AdService(ctx)
    val synth = MusicSynth()
    val sfx = SoundFX(ctx)
    val haptics = Haptics(ctx)
    val motion = MotionProvider(ctx)

    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the block at once when already on the main thread, which keeps it in order with the
     * surrounding code; from any other thread it is queued on the main looper, so these Compose
     * states are only written there.
     */
    private fun postUi(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    // Navigation / overlay flags (Compose observes)
    var route by mutableStateOf(Route.MENU)
    var gameOver by mutableStateOf(false)
    var showShop by mutableStateOf(false)
    var showUpgrades by mutableStateOf(false)
    var showCards by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    var showStreak by mutableStateOf(false)
    var showProfile by mutableStateOf(false)
    var showLeaderboard by mutableStateOf(false)
    var showChestInfo by mutableStateOf(false)
    var showTutorial by mutableStateOf(false)
    var onboard by mutableStateOf(OnboardStep.NONE)
    /** Gap hint position; NaN when there is none. */
    @Volatile var gapHintX: Float = Float.NaN
    @Volatile var gapHintY: Float = Float.NaN
    var tutorialReward by mutableStateOf<ChestReward?>(null)
    var showRateUs by mutableStateOf(false)
    var showFeedback by mutableStateOf(false)
    /**
     * Seeded from prefs; completeTutorial stores true and resetProgress removes the key.
     */
    var tutorialDone by mutableStateOf(prefs.getBoolean("tutorialDone", false))
    var splashDone by mutableStateOf(false)

    // Profile: name + icon + color + anonymous user id
    var playerName by mutableStateOf("")
    var profileIconIndex by mutableStateOf(0)
    var profileColorIndex by mutableStateOf(0)
    var userID: String = ""
    /**
     * The fallback applies only to an empty name, which includes an all-space entry after
     * saveProfileName trims it.
     */
    val displayName: String get() = playerName.ifEmpty { "Player" }
    private fun loadProfile() {
        // The anonymous ID is generated and stored only when none is saved, so it stays the same
        // across launches; resetProgress does not remove this key.
        userID = prefs.getString("profileUserID", null)
            ?: ProfileCatalog.newUserID().also {
                prefs.edit().putString("profileUserID", it).apply()
            }
        // Analytics gets the user before any event is tracked, because init calls loadProfile
        // ahead of every other tracking path.
        Analytics.setUser(userID)
        playerName = prefs.getString("profileName", "") ?: ""
        profileIconIndex = prefs.getInt("profileIcon", 0)
        profileColorIndex = prefs.getInt("profileColor", 0)
    }
    fun saveProfileName(raw: String) {
        // Trims, then keeps at most 16 characters; for example "   Ace   " is stored as "Ace".
        playerName = raw.trim().take(16)
        prefs.edit().putString("profileName", playerName).apply()
        Analytics.track("profile_changed", mapOf("field" to "name")); bump()
    }
    fun setProfileIcon(i: Int) {
        profileIconIndex = i
        prefs.edit().putInt("profileIcon", i).apply()
        Analytics.track("profile_changed", mapOf("field" to "icon", "value" to i)); bump()
    }
    fun setProfileColor(i: Int) {
        profileColorIndex = i
        prefs.edit().putInt("profileColor", i).apply()
        Analytics.track("profile_changed", mapOf("field" to "color", "value" to i)); bump()
    }

    var consentGiven by mutableStateOf(prefs.getBoolean("consent", false))

    // Live run HUD
    /** Bumped whenever live run/UI state changes, so polling Compose recomposes. */
    var rev by mutableStateOf(0); private set
    /**
     * Posted through postUi so the increment always happens on the main thread; each call adds
     * exactly one, even when several arrive close together.
     */
    fun bump() { postUi { rev += 1 } }
    var runCoins by mutableStateOf(0)
    /**
     * Run upgrade levels keyed by upgrade id; a missing key means level 0. play replaces the whole
     * map.
     */
    var runUp: MutableMap<String, Int> = mutableMapOf()
    var ringsCleared by mutableStateOf(0)
    var ringsTotal by mutableStateOf(0)
    var endedAtLevel = 1
    var runRewardDoubled by mutableStateOf(false)
    /** Incremented at the start of each run. */
    var runGeneration by mutableStateOf(0)
    /**
     * Run totals that the double-reward paths read; they are cleared only by play.
     */
    var runDiamonds = 0; var runKeys = 0
    var endlessRun = false; var endlessPrevBest = 0; var grindRun = false
    var levelWon = false
    /**
     * Fractional coins carried between hits; see addCoinsForHit.
     */
    private var coinAcc = 0.0
    /**
     * Per-level tallies that onLevelComplete writes into state and then zeroes; onDeath leaves
     * them, and play resets them.
     */
    private var levelCoinsAcc = 0; private var levelKeysAcc = 0; private var levelDiamondsAcc = 0
    /**
     * Attempt counts per level, held in memory only, so they start from zero with each AppState.
     */
    private val levelAttempts: MutableMap<Int, Int> = mutableMapOf()

    fun setRingProgress(cleared: Int, total: Int) {
        ringsCleared = cleared
        ringsTotal = total
    }

    // Ad reward amounts
    val adKeyReward = 1; val adDiamondReward = 5
    // Daily bonus
    var dailyUsed by mutableStateOf(0)
    val dailyMax = 5          // per day
    val dailyKeys = 2
    val dailyDiamonds = 10
    /**
     * True only before the first claim of the day; dailyClaimsLeft clamps at 0, so it never goes
     * negative.
     */
    val dailyFreeAvailable: Boolean get() = dailyUsed == 0
    val dailyClaimsLeft: Int get() = max(0, dailyMax - dailyUsed)

    // Login streak
    enum class StreakStatus { CLAIMED_TODAY, CLAIMABLE, SAVE_WITH_AD, RESET }
    var streakDay by mutableStateOf(0)
    var streakAvailable by mutableStateOf(false)
    var streakStatus by mutableStateOf(StreakStatus.CLAIMED_TODAY)
    /**
     * The day the next claim grants, assuming an ad save: streakDay 4 shows 5 for CLAIMABLE or
     * SAVE_WITH_AD, 1 for RESET and 4 once claimed.
     */
    val pendingStreakDay: Int get() = when (streakStatus) {
        StreakStatus.CLAIMABLE, StreakStatus.SAVE_WITH_AD -> streakDay + 1
        StreakStatus.RESET -> 1
        StreakStatus.CLAIMED_TODAY -> streakDay
    }

    /**
     * Works on whole local-day stamps. With lastStamp 100: now 100 gives CLAIMED_TODAY, 101
     * CLAIMABLE, 102 SAVE_WITH_AD and 103 or later RESET.
     */
    fun evaluateStreak() {
        streakDay = prefs.getInt("streakDay", 0)
        val lastStamp = prefs.getInt("streakLastStamp", 0)
        val maxStamp = prefs.getInt("streakMaxStamp", 0)
        val now = currentDayStamp()
        // maxStamp is the highest stamp ever claimed, so claims stay blocked until the clock
        // passes it again.
        if (now < maxStamp) {                       // clock went backwards — anti-abuse
            streakStatus = StreakStatus.CLAIMED_TODAY; streakAvailable = false; return
        }
        // A zero stamp means no claim is stored yet (fresh install or after resetProgress), so day
        // 1 can be claimed.
        if (lastStamp == 0) { streakStatus = StreakStatus.CLAIMABLE; streakAvailable = true; return }
        val diff = now - lastStamp
        streakStatus = when { diff < 1 -> StreakStatus.CLAIMED_TODAY
            diff == 1 -> StreakStatus.CLAIMABLE; diff == 2 -> StreakStatus.SAVE_WITH_AD
            else -> StreakStatus.RESET }
        streakAvailable = streakStatus != StreakStatus.CLAIMED_TODAY
    }

    fun claimStreak(adSaved: Boolean = false): Boolean {
        // streakAvailable is only recomputed by evaluateStreak, so the claim is judged against its
        // last result.
        if (!streakAvailable) return false
        val day = when (streakStatus) {
            StreakStatus.CLAIMABLE -> streakDay + 1
            // Without a successful ad, a one-day gap restarts the streak at day 1, just like
            // RESET.
            StreakStatus.SAVE_WITH_AD -> if (adSaved) streakDay + 1 else 1
            StreakStatus.RESET -> 1
            StreakStatus.CLAIMED_TODAY -> return false
        }
        when (val r = LoginStreak.reward(day)) {
            is StreakReward.Diamonds -> state.diamonds += r.n
            is StreakReward.Keys -> state.keys += r.n
            is StreakReward.Chest -> state.grantChest(r.tier)
        }
        val now = currentDayStamp()
        // streakMaxStamp only ever rises here, and that is the value evaluateStreak checks the
        // clock against.
        prefs.edit().putInt("streakDay", day)
            .putInt("streakLastStamp", now)
            .putInt("streakMaxStamp", max(now, prefs.getInt("streakMaxStamp", 0)))
            .apply()
        streakDay = day; streakStatus = StreakStatus.CLAIMED_TODAY; streakAvailable = false
        Analytics.track("streak_claim", mapOf("day" to day, "via" to if (adSaved) "ad" else "normal"))
        sfx.reward(); haptics.big(); save(); bump()
        return true
    }

    // Map booster offers — one spawns per hour (at most 2 on the map) and lapses
    // after 15 min; an activated boost lasts 10 min. Offers and timers are persisted.
    var boosterOffers by mutableStateOf(listOf<BoostOffer>())
    /**
     * Epoch seconds of the last spawn; 0 makes a spawn due at the first refresh.
     */
    private var boosterLastSpawn = 0.0
    /**
     * Maps BoostStat.raw to the epoch second its active boost ends; refreshBoosters removes
     * entries that have passed.
     */
    private var boostExpiry: MutableMap<String, Double> = mutableMapOf()
    fun boostRemaining(stat: BoostStat): Double =
        max(0.0, (boostExpiry[stat.raw] ?: 0.0) - nowSec())
    fun boostMult(stat: BoostStat): Double =
        if ((boostExpiry[stat.raw] ?: 0.0) > nowSec()) stat.multiplier else 1.0

    val activeBoosts: List<BoostStat>
        get() = BoostStat.entries.filter { boostRemaining(it) > 0 }

    /**
     * Drops offers older than OFFER_WINDOW and boosts that have expired. It then spawns at most
     * one offer per call, when SPAWN_COOLDOWN has passed and fewer than MAX_OFFERS remain, picking
     * at random among stats not already offered. It saves and bumps only when something changed.
     */
    fun refreshBoosters() {
        val now = nowSec(); var dirty = false
        var kept = boosterOffers.filter { now - it.spawn < BoostCfg.OFFER_WINDOW }
        if (kept.size != boosterOffers.size) dirty = true
        val live = boostExpiry.filterValues { it > now }
        if (live.size != boostExpiry.size) { boostExpiry = live.toMutableMap(); dirty = true }
        if (now - boosterLastSpawn >= BoostCfg.SPAWN_COOLDOWN && kept.size < BoostCfg.MAX_OFFERS) {
            val taken = kept.map { it.stat }.toSet()
            val free = BoostStat.entries.filter { it !in taken }
            // If every stat already has an offer, nothing spawns and boosterLastSpawn stays put,
            // so the next call tries again.
            if (free.isNotEmpty()) {
                kept = kept + BoostOffer(free.random(), now)
                boosterLastSpawn = now; dirty = true
            }
        }
        if (dirty) { boosterOffers = kept; saveBoosters(); bump() }
    }

    fun offerTapped(offer: BoostOffer) {
        // The boost starts only when the ad reports granted; a later grant for the same stat
        // overwrites the expiry rather than adding to it, and removes every offer for that stat.
        ads.showRewarded(offer.stat.label) { granted ->
            if (granted) {
                boostExpiry[offer.stat.raw] = nowSec() + BoostCfg.BOOST_DURATION
                boosterOffers = boosterOffers.filter { it.stat != offer.stat }
                sfx.reward()
                saveBoosters(); bump()
            }
        }
    }

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode instead of throwing.
     */
    private val bjson = Json { ignoreUnknownKeys = true }
    private fun saveBoosters() {
        prefs.edit()
            .putString("boostOffers", bjson.encodeToString(ListSerializer(BoostOffer.serializer()), boosterOffers))
            .putString("boostExpiry",
                bjson.encodeToString(MapSerializer(String.serializer(), Double.serializer()), boostExpiry))
            .putLong("boostLastSpawn", boosterLastSpawn.toLong())
            .apply()
    }
    private fun loadBoosters() {
        // Each key is decoded on its own; a missing or unreadable value leaves the field as it was
        // (empty at startup) instead of failing init.
        try { prefs.getString("boostOffers", null)
            ?.let { boosterOffers = bjson.decodeFromString(ListSerializer(BoostOffer.serializer()), it) } }
            catch (_: Exception) {}
        try { prefs.getString("boostExpiry", null)
            ?.let { boostExpiry = bjson.decodeFromString(
                MapSerializer(String.serializer(), Double.serializer()), it).toMutableMap() } }
            catch (_: Exception) {}
        // A Float cannot hold epoch seconds (128 s steps), so the time is kept as a Long; a Float
        // left by an older version is still read.
        boosterLastSpawn = (prefs.all["boostLastSpawn"] as? Number)?.toDouble() ?: 0.0
    }

    /**
     * A fresh random seed for each music start.
     */
    private fun newSeed(): ULong = Random.nextLong().toULong()

    init {
        // Services take their settings from the saved state before anything plays. loadBoosters
        // must come before refreshBoosters so stored offers are pruned and the stored cooldown is
        // honoured.
        ads.noAds = state.noAds
        I18n.lang = I18n.resolve(state.language)
        sfx.enabled = state.soundOn; haptics.enabled = state.hapticsOn
        synth.enabled = state.musicOn
        synth.prewarm()
        loadProfile()
        playMapMusic()
        loadBoosters()
        rolloverDailyIfNeeded()
        evaluateStreak()
        refreshBoosters()
    }

    /** Grind mode unlocks once the whole campaign is finished. */
    val grindUnlocked: Boolean get() = prefs.getBoolean("finishedAll", false)

    /**
     * Extra damage over the base: RunUpgrades.value for the current level, minus 1.
     */
    val runDamageAdd: Int get() = RunUpgrades.value(runUp["damage"] ?: 0) - 1
    /**
     * Each speed level adds 4%: level 5 gives 1.2, times the SPEED boost while it is active.
     */
    val runSpeedMult: Double get() = (1 + (runUp["speed"] ?: 0) * 0.04) * boostMult(BoostStat.SPEED)
    val runCritBonus: Double get() =
        min(0.95, min(0.6, (runUp["crit"] ?: 0) * 0.001) * boostMult(BoostStat.CRIT))
    val coinsPerHitValue: Double get() =
        RunUpgrades.value(runUp["coins"] ?: 0) * state.coinMult * boostMult(BoostStat.COINS)

    val world: World get() = Worlds.forLevel(state.level)

    /** Which lane this play-through belongs to (sent with analytics events). */
    private val runMode: String
        get() = if (endlessRun) (if (grindRun) "grind" else "endless") else "normal"

    /** Compact "key:level" list of the run's upgrades for fail/complete events. */
    private fun runUpgradeSummary(): String =
        runUp.toSortedMap().entries.joinToString(",") { "${it.key}:${it.value}" }

    // MARK: Level lifecycle

    fun play(endless: Boolean = false, grind: Boolean = false) {
        // Grind counts as an endless run. The previous best is captured before onDeath can raise
        // state.endlessBest.
        endlessRun = endless || grind; grindRun = grind; endlessPrevBest = state.endlessBest
        runDiamonds = 0; runKeys = 0; runCoins = 0
        runUp = mutableMapOf()
        coinAcc = 0.0; levelCoinsAcc = 0; levelKeysAcc = 0; levelDiamondsAcc = 0
        gameOver = false; levelWon = false; runRewardDoubled = false; route = Route.GAME
        // Attempts follow the endless argument rather than endlessRun; endless starts report
        // attempt 0.
        if (!endless) levelAttempts[state.level] = (levelAttempts[state.level] ?: 0) + 1
        val attempt = if (endless) 0 else (levelAttempts[state.level] ?: 1)
        Analytics.track(
            "level_start", mapOf(
                "level" to if (endless) 0 else state.level,
                "mode" to runMode,
                "world" to Worlds.forLevel(state.level).index,
                "attempt" to attempt))
        // The first attempt at level 1 before the tutorial is done starts the tutorial.
        if (!tutorialDone && !endless && state.level == 1 && levelAttempts[1] == 1)
            Analytics.track("tutorial_start")
        synth.play(world.music, newSeed(), false)
        // Incremented last, after every run field has been reset, so anything keyed on it sees a
        // clean run.
        runGeneration += 1
    }

    /** Rewarded ad doubles this run's collected keys + diamonds. */
    fun doubleRunReward() {
        // The early return prevents a second ad once doubled, and the re-check inside the callback
        // prevents a second grant. For example, runKeys 3 adds 3 more keys to state, and runKeys
        // then reads 6.
        if (runRewardDoubled) return
        ads.showRewarded("double_reward") { granted ->
            if (granted && !runRewardDoubled) {
                state.keys += runKeys; state.diamonds += runDiamonds
                runKeys *= 2; runDiamonds *= 2
                runRewardDoubled = true
                sfx.reward(); haptics.big(); save(); bump()
            }
        }
    }

    fun requestPlay(endless: Boolean = false, grind: Boolean = false) = play(endless, grind)

    fun completeTutorial() {
        tutorialDone = true
        prefs.edit().putBoolean("tutorialDone", true).apply()
        onboard = OnboardStep.NONE; showTutorial = false
        Analytics.track("tutorial_complete")
    }

    fun finishTutorialReward() {
        // onboard is no longer NONE after this, so returnToMap skips the rate prompt.
        tutorialReward = null
        onboard = OnboardStep.TAP_UPGRADES
        Analytics.track("tutorial_step", mapOf("step" to "reward"))
        returnToMap()
    }

    fun returnToMap() {
        gameOver = false; route = Route.MENU
        playMapMusic()
        maybeAskRateUs()
    }

    /** Ask for a rating once, after the player has seen real progress. */
    fun maybeAskRateUs() {
        // The flag is stored before the prompt shows, so it appears at most once until
        // resetProgress removes the key.
        if (tutorialDone && onboard == OnboardStep.NONE && state.maxLevelReached > 5
            && !prefs.getBoolean("rateAsked", false)) {
            prefs.edit().putBoolean("rateAsked", true).apply()
            showRateUs = true
        }
    }

    /** Opens the mail client pre-filled. */
    fun sendFeedback(text: String) {
        try {
            // Appends the OS release, device model and user ID after a separator. If no app
            // handles ACTION_SENDTO, startActivity throws, the catch skips the tracking, and
            // showFeedback stays true.
            val body = text + "\n\n---\nAndroid ${Build.VERSION.RELEASE} · " +
                "${Build.MODEL} · id $userID"
            ctx.startActivity(Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "RounDead feedback")
                putExtra(Intent.EXTRA_TEXT, body)
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity
                // Context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            // Only a mail app that took the text counts as sent; else the draft stays on screen.
            Analytics.track("feedback_sent", mapOf("category" to "none"))
            showFeedback = false
        } catch (_: Exception) {}
    }

    fun openUrl(url: String) {
        // Any failure, such as a malformed URL or no handler, is swallowed with no visible result.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    // MARK: In-run economy

    fun addCoinsForHit() {
        // Whole coins are paid out and the remainder is carried: at 0.4 per hit the totals go 0.4,
        // 0.8, then 1.2, so the third hit pays 1 coin and keeps 0.2.
        coinAcc += coinsPerHitValue
        val whole = coinAcc.toInt()
        if (whole > 0) { coinAcc -= whole; runCoins += whole; levelCoinsAcc += whole }
    }

    fun buyRunUpgrade(id: String) {
        val u = RunUpgrades.by(id); val lv = runUp[id] ?: 0
        // The cost is read for the current level before incrementing; the call does nothing when
        // the upgrade is maxed or coins fall short.
        if (lv < u.maxLevel && runCoins >= u.cost(lv)) {
            runCoins -= u.cost(lv); runUp[id] = lv + 1
            sfx.upgrade(); haptics.tap(); bump()
        }
    }

    /**
     * Updates three counters: the saved balance, the run total used for doubling, and the
     * per-level tally.
     */
    fun didEarnKeys(n: Int) { state.keys += n; runKeys += n; levelKeysAcc += n }
    fun didEarnDiamonds(n: Int) { state.diamonds += n; runDiamonds += n; levelDiamondsAcc += n }

    private fun applyEndOfRunDiamondBonus() {
        // Diamonds were already banked as they were earned, so only the extra is added. A
        // diamondMult of 1.5 with 7 run diamonds gives 0.5 × 7 = 3.5, truncated to 3.
        val bonus = state.diamondMult - 1; if (bonus <= 0 || runDiamonds <= 0) return
        val extra = (runDiamonds * bonus).toInt(); if (extra <= 0) return
        state.diamonds += extra; runDiamonds += extra; levelDiamondsAcc += extra
    }

    /**
     * The bonus runs first so the stored level tally includes it. cleared is captured before
     * state.completeLevel runs, and the tallies are stored and zeroed before that call.
     */
    fun onLevelComplete() {
        applyEndOfRunDiamondBonus()
        val cleared = state.level
        state.levelCoins[cleared] = levelCoinsAcc
        state.levelKeys[cleared] = levelKeysAcc
        state.levelDiamonds[cleared] = levelDiamondsAcc
        levelCoinsAcc = 0; levelKeysAcc = 0; levelDiamondsAcc = 0
        Analytics.track(
            "level_complete", mapOf(
                "level" to cleared, "mode" to runMode,
                "rings" to ringsCleared,
                "keys" to (state.levelKeys[cleared] ?: 0),
                "diamonds" to (state.levelDiamonds[cleared] ?: 0),
                "coins" to (state.levelCoins[cleared] ?: 0),
                "attempt" to (levelAttempts[cleared] ?: 1),
                "upgrades" to runUpgradeSummary()))
        // Fires on each level divisible by PER_WORLD except the final one, which sends
        // game_finished instead.
        if (!endlessRun && cleared % Worlds.PER_WORLD == 0 && cleared < Worlds.MAX_LEVEL)
            Analytics.track("world_cleared", mapOf("world" to Worlds.forLevel(cleared).index))
        if (!endlessRun && cleared >= Worlds.MAX_LEVEL)
            Analytics.track("game_finished", mapOf("level" to cleared))
        // Clearing level 1 during the tutorial grants the diamonds for the first
        // damage upgrade plus a power card.
        if (cleared == 1 && !tutorialDone) {
            // Paid directly into state with diamonds equal to the first baseDamage price plus one
            // power card copy; only the popup state goes through postUi.
            val cost = InitialUpgrades.by("baseDamage").cost(0)
            val reward = ChestReward(ChestTier.COMMON, cost, listOf("power"))
            state.diamonds += reward.diamonds
            state.cardCopies["power"] = (state.cardCopies["power"] ?: 0) + 1
            postUi { tutorialReward = reward }
        }
        // Finishing the whole campaign unlocks grind mode.
        if (!endlessRun && cleared >= Worlds.MAX_LEVEL)
            prefs.edit().putBoolean("finishedAll", true).apply()
        state.completeLevel()
        endedAtLevel = cleared; levelWon = true
        // State is saved before gameOver is raised on the main thread.
        save(); postUi { gameOver = true }
    }

    fun onDeath() {
        applyEndOfRunDiamondBonus()
        // Only plain endless runs raise the best: a best of 12 with 15 rings cleared becomes 15.
        if (endlessRun && !grindRun) state.endlessBest = max(state.endlessBest, ringsCleared)
        endedAtLevel = state.level; levelWon = false
        Analytics.track(
            "level_fail", mapOf(
                "level" to state.level, "mode" to runMode,
                "rings_cleared" to ringsCleared,
                "attempt" to (levelAttempts[state.level] ?: 1),
                "upgrades" to runUpgradeSummary()))
        save(); postUi { gameOver = true }
    }

    /** Continue offer after a death; continueResult: 0 pending · 1 granted · -1 declined. */
    var continueOffer by mutableStateOf(false)
    @Volatile var continueResult = 0
    /**
     * The result is reset to pending before the overlay is requested.
     */
    fun requestContinue() { continueResult = 0; postUi { continueOffer = true } }
    fun continueViaAd() {
        ads.showRewarded("continue") { granted -> deliverContinue(granted) }
    }
    /** Called when the rewarded ad finishes. */
    fun deliverContinue(granted: Boolean) {
        // The result is set at once; only hiding the overlay is posted.
        continueResult = if (granted) 1 else -1; postUi { continueOffer = false }
    }

    // MARK: Meta-game

    fun buy(up: InitialUpgrade) {
        // Affordability and deduction are left to state.buy; effects happen only when it returns
        // true.
        if (state.buy(up)) {
            sfx.upgrade(); haptics.tap()
            Analytics.track("upgrade_buy", mapOf("id" to up.id))
            // Onboarding moves from BUY_DAMAGE to TAP_CARDS only when the bought upgrade is
            // baseDamage.
            if (onboard == OnboardStep.BUY_DAMAGE && up.id == "baseDamage") {
                onboard = OnboardStep.TAP_CARDS; showUpgrades = false
                Analytics.track("tutorial_step", mapOf("step" to "buy_damage"))
            }
            save(); bump()
        }
    }

    fun upgradeCard(id: String): Boolean {
        if (!state.upgradeCard(id)) return false
        sfx.upgrade(); haptics.tap()
        Analytics.track("card_upgrade", mapOf("id" to id, "level" to state.cardLevel(id)))
        // Upgrading the power card during OPEN_CARD finishes the tutorial.
        if (onboard == OnboardStep.OPEN_CARD && id == "power") {
            completeTutorial(); showCards = false
        }
        save(); bump(); return true
    }

    // MARK: Skins

    fun canBuySkin(skin: BallSkin): Boolean = !state.ownsSkin(skin.id) && state.diamonds >= skin.price

    /** Buying a skin equips it immediately. */
    fun buySkin(skin: BallSkin): Boolean {
        if (!canBuySkin(skin)) return false
        // The price is deducted and the skin added before equipping; canBuySkin stops a second
        // purchase.
        state.diamonds -= skin.price; state.ownedSkins.add(skin.id)
        state.equippedSkin = skin.id
        sfx.reward(); haptics.big()
        Analytics.track("skin_buy", mapOf("id" to skin.id, "price" to skin.price))
        save(); bump(); return true
    }

    fun equipSkin(id: String) {
        // Ids the player does not own are ignored without a save.
        if (!state.ownsSkin(id)) return
        state.equippedSkin = id
        Analytics.track("skin_equip", mapOf("id" to id))
        save(); bump()
    }

    // MARK: Chests

    fun openChest(tier: ChestTier): ChestReward? {
        // A null from state.openChest passes straight through, with no sound, event or save.
        val reward = state.openChest(tier) ?: return null
        sfx.reward(); haptics.big()
        Analytics.track(
            "chest_open", mapOf(
                "tier" to tier.raw,
                "diamonds" to reward.diamonds,
                "cards" to reward.cardIDs.size))
        save(); bump(); return reward
    }

    /** Free chest — always a Common. */
    fun grantFreeChest(): ChestReward {
        val r = state.grantChest(ChestTier.COMMON)
        sfx.reward(); haptics.big(); save(); bump()
        return r
    }

    fun grantChestDouble(r: ChestReward) {
        // Grants the same reward again: its diamonds plus one more copy per card id, so an id
        // listed twice adds two copies.
        state.diamonds += r.diamonds
        for (id in r.cardIDs) state.cardCopies[id] = (state.cardCopies[id] ?: 0) + 1
        sfx.reward(); haptics.big(); save(); bump()
    }

    /** Doubles the keys earned this run. */
    fun doubleLevelKeys() { state.keys += runKeys; runKeys *= 2; sfx.reward(); save(); bump() }

    // MARK: Ads currency

    fun watchAdForKeys() {
        ads.showRewarded("free_key") { granted ->
            if (granted) { state.keys += adKeyReward
                Analytics.track("ad_currency", mapOf("kind" to "keys", "amount" to adKeyReward))
                sfx.reward(); save(); bump() }
        }
    }

    fun watchAdForDiamonds() {
        ads.showRewarded("free_diamonds") { granted ->
            if (granted) { state.diamonds += adDiamondReward
                Analytics.track("ad_currency", mapOf("kind" to "diamonds", "amount" to adDiamondReward))
                sfx.reward(); save(); bump() }
        }
    }

    fun giveConsent() {
        // Consent is stored and passed to the ad service before preloading.
        prefs.edit().putBoolean("consent", true).apply()
        consentGiven = true
        ads.setConsent(true)
        ads.preload()
        Analytics.track("consent_accepted", mapOf("version" to 1))
    }

    // MARK: Daily bonus

    private fun nowSec() = System.currentTimeMillis() / 1000.0
    private fun currentDayStamp(): Int {
        val nowMs = System.currentTimeMillis()
        // Days since the epoch in local time: at 23:00 UTC with a +2 h offset, the local time is
        // 01:00, so the stamp is one higher than the UTC day. The offset is taken at nowMs, so
        // daylight-saving shifts are included.
        return ((nowMs + TimeZone.getDefault().getOffset(nowMs)) / 86_400_000L).toInt()
    }

    fun rolloverDailyIfNeeded() {
        val today = currentDayStamp(); var day = prefs.getInt("dailyDay", 0)
        // Claims only reset on a day later than any seen before, so turning the clock back doesn't refill them.
        val maxDay = prefs.getInt("dailyMaxDay", 0)
        // maxDay 100, day 100, today 99 keeps the count and sets day 99; returning to 100 matches
        // neither reset case and reloads the same count; only 101 zeroes it.
        when {
            today > maxDay -> {
                day = today
                prefs.edit().putInt("dailyMaxDay", day).putInt("dailyDay", day).putInt("dailyCount", 0).apply()
                dailyUsed = 0
            }
            today != day -> {
                day = today
                prefs.edit().putInt("dailyDay", day).apply()
                dailyUsed = prefs.getInt("dailyCount", 0)
            }
            else -> dailyUsed = prefs.getInt("dailyCount", 0)
        }
    }

    fun grantDaily(): Boolean {
        // Rolls over first so a claim after midnight counts toward the new day.
        rolloverDailyIfNeeded(); if (dailyUsed >= dailyMax) return false
        state.keys += dailyKeys; state.diamonds += dailyDiamonds
        // The count is written immediately, so reopening the app cannot restore used claims.
        dailyUsed += 1; prefs.edit().putInt("dailyCount", dailyUsed).apply()
        Analytics.track("daily_claim", mapOf("claim_index" to dailyUsed))
        sfx.reward(); haptics.big(); save(); bump()
        return true
    }

    fun setMusic(on: Boolean) { state.musicOn = on; synth.enabled = on
        // Restarts with a new seed, in the calm style when on the menu.
        if (on) synth.play(world.music, seed = newSeed(), calm = route == Route.MENU)
        Analytics.track("setting_changed", mapOf("setting" to "music", "value" to on))
        save(); bump() }
    fun setSound(on: Boolean) { state.soundOn = on; sfx.enabled = on
        Analytics.track("setting_changed", mapOf("setting" to "sound", "value" to on))
        save(); bump() }
    fun setHaptics(on: Boolean) { state.hapticsOn = on; haptics.enabled = on
        Analytics.track("setting_changed", mapOf("setting" to "haptics", "value" to on))
        save(); bump() }
    /**
     * The resolved language applies at once; the raw value is what gets saved.
     */
    fun setLanguage(lang: String) { state.language = lang; I18n.lang = I18n.resolve(lang)
        Analytics.track("language_changed", mapOf("language" to lang))
        save(); bump() }

    fun resetProgress() {
        Analytics.track("progress_reset", mapOf("level" to state.level))
        // Profile, consent and booster keys are left as they are.
        SaveStore.reset(ctx); state = GameState(); ads.noAds = false
        dailyUsed = 0; prefs.edit().remove("dailyCount").remove("dailyDay").remove("dailyMaxDay")
            .remove("streakDay").remove("streakLastStamp").remove("streakMaxStamp")
            .remove("tutorialDone").remove("rateAsked").remove("finishedAll").apply()
        tutorialDone = false
        onboard = OnboardStep.NONE; tutorialReward = null
        // evaluateStreak runs after the streak keys are removed, so it finds no stamp and offers
        // day 1.
        evaluateStreak(); playMapMusic(); save(); bump()
    }

    /**
     * Always calm, and always for the world of the current level.
     */
    private fun playMapMusic() { synth.play(world.music, seed = newSeed(), calm = true) }

    /**
     * Writes the whole GameState.
     */
    fun save() { SaveStore.save(ctx, state) }
}
