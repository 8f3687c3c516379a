/*
 * Runs one game level or endless/grind session: a GameSurfaceView drives play and writes its
 * counters into AppState, and the composables here read those fields back to draw the HUD, upgrade
 * bar, pause menu, coach and result. Every per-run value is remembered under app.runGeneration, so
 * a new generation rebuilds the view, the level snapshot, the accent and the paused/coach flags
 * together. Pausing needs two steps that stay paired: the local paused flag and
 * view.onPauseGame(), undone by view.onResumeGame(). Buttons act only through AppState calls such
 * as buyRunUpgrade, doubleRunReward, requestPlay and returnToMap.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.BigNumber
import com.lanleria.roundead.core.abbr
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.game.GameSurfaceView
import com.lanleria.roundead.model.ChestReward
import com.lanleria.roundead.model.RunUpgrade
import com.lanleria.roundead.model.RunUpgrades
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The run: a fresh GameSurfaceView per run under the HUD, the run upgrades, the pause menu, the
 *  first-level coach and the result. The engine reports through AppState and this screen reads
 *  it back. */
@Composable
fun GameScreen(app: AppState) {
    // Keyed on Unit, so the screen event is logged when GameScreen enters composition, not again
    // when runGeneration changes while it stays shown.
    LaunchedEffect(Unit) { Analytics.screen("game") }
    // gen is the key of every per-run remember below; when it changes, all of them are recomputed
    // for the new run.
    val gen = app.runGeneration
    val ctx = LocalContext.current
    // Fixed for the run: completing a level moves state.level on before the result shows.
    val level = remember(gen) { app.state.level }
    // The world accent is read once per run, so the HUD, pause card and result keep that colour
    // for the whole run.
    val accent = remember(gen) { hex(app.world.accent) }
    // Only the first level outside endless, with the tutorial not yet done, counts; for example,
    // level 1 with tutorialDone false and endlessRun false gives true.
    val tutorialRun = remember(gen) { !app.tutorialDone && !app.endlessRun && level == 1 }
    // The coach starts up only in the tutorial run; closing it clears this flag and resumes the
    // engine the view was paused in.
    var coach by remember(gen) { mutableStateOf(tutorialRun) }
    // Local to the screen and reset each run; it only controls the overlay, while the engine is
    // paused separately through the view.
    var paused by remember(gen) { mutableStateOf(false) }
    // One view (and so one engine) per run; it starts paused while the coach is up.
    val view = remember(gen) { GameSurfaceView(ctx, app).also { if (tutorialRun) it.onPauseGame() } }
    // The first key of the tutorial run explains what keys are for, for a few seconds.
    val firstKey = tutorialRun && app.ringsCleared > 0 && app.runKeys > 0
    var keyToast by remember(gen) { mutableStateOf(false) }
    // Restarts only when firstKey changes value, so recompositions while it stays true do not
    // reset the 3.5 second timer.
    LaunchedEffect(firstKey) { if (firstKey) { keyToast = true; delay(3500); keyToast = false } }

    Box(Modifier.fillMaxSize()) {
        // AndroidView calls its factory only when the node is first created; keying it on gen
        // makes a new node, so the new run's view is attached instead of the old one.
        key(gen) { AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
        // Once the run ends, the HUD and upgrade bar go away and the result overlay is the only
        // control layer.
        if (!app.gameOver) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Pause is disabled while a continue offer is open; the callback sets the overlay
                // flag and pauses the engine together.
                GameHud(app, level, enabled = !app.continueOffer) { paused = true; view.onPauseGame() }
                if (keyToast) Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                    OnboardBanner(tr("tut.keyToast"), KeyGold)
                }
                // The weighted spacer takes all free height, pushing the upgrade bar to the bottom
                // of the screen.
                Box(Modifier.weight(1f))
                RunUpgradeBar(app, accent)
            }
        }
        // Children of the Box draw in order, so the pause menu sits above the HUD, and the result
        // and coach sit above that.
        if (paused && !app.gameOver) PauseOverlay(app, accent) { paused = false; view.onResumeGame() }
        if (app.gameOver) ResultOverlay(app, accent, level)
        // The coach is drawn above the result and pause layers; dismissing it is what starts the
        // engine in the tutorial run.
        if (coach) InGameCoach(app) { coach = false; view.onResumeGame() }
        // Always composed and drawn last, so whatever it shows lies above every other layer of the
        // screen.
        TutorialRewardView(app)
    }
}

/** Top bar: pause, the level and its rings (or the endless count), the run's keys and diamonds. */
@Composable
private fun GameHud(app: AppState, level: Int, enabled: Boolean, onPause: () -> Unit) {
    // The engine bumps no revision when it pays out; every payout comes with a ring clear, so
    // reading ringsCleared here keeps the pills current.
    val cleared = app.ringsCleared
    // The pause button sits at the left and the currency pills at the right, with the level column
    // taking the remaining width.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The merged semantics give the icon button a spoken label, and the layer dims it to 40%
        // while it is disabled.
        Box(Modifier.semantics(mergeDescendants = true) { contentDescription = tr("paused") }
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }) {
            // The button keeps receiving taps when disabled; the check here just ignores them.
            CircleIconButton(Icons.Filled.Pause) { if (enabled) onPause() }
        }
        Column(Modifier.weight(1f)) {
            // Endless runs show cleared rings against the best before this run; normal runs show
            // the frozen level number and the cleared and total ring counts.
            if (app.endlessRun) {
                Text(tr("endless.hud", cleared, app.endlessPrevBest), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            } else {
                Text(tr("game.level", level), fontSize = 17.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                Text(tr("game.ringsLeft", cleared, app.ringsTotal), color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        CurrencyPill(KeyIcon, abbr(app.runKeys), KeyGold)
        CurrencyPill(DiamondIcon, abbr(app.runDiamonds), Diamond)
    }
}

/** The run's coins and one control per run upgrade: tap buys a level, holding keeps buying. */
@Composable
private fun RunUpgradeBar(app: AppState, accent: Color) {
    // The glass border is applied first and the dark fill is drawn under the same rounded shape,
    // then the inner padding.
    Column(Modifier.fillMaxWidth().glass(18.dp, accent, 0.8f).background(BgDeep.copy(alpha = 0.6f), RoundedCornerShape(18.dp))
        .padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(sfIcon("dollarsign.circle.fill"), null, Modifier.size(18.dp), tint = KeyGold)
            Text(abbr(app.runCoins), color = KeyGold, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each upgrade gets an equal weighted share of the row, so the buttons split the width
            // evenly whatever their text.
            RunUpgrades.all.forEach { RunUpgradeButton(app, it, accent, Modifier.weight(1f)) }
        }
    }
}

/**
 * One run-upgrade control: it shows the current level or value and the next price, and hands
 * presses to handleUpgradePress.
 */
@Composable
private fun RunUpgradeButton(app: AppState, up: RunUpgrade, accent: Color, modifier: Modifier) {
    // An upgrade missing from runUp counts as level 0.
    val lv = app.runUp[up.id] ?: 0
    val maxed = lv >= up.maxLevel
    val cost = up.cost(lv)
    // A maxed upgrade is never affordable, whatever the coins; otherwise it needs runCoins at
    // least up.cost(lv), the price shown for the current level.
    val affordable = !maxed && app.runCoins >= cost
    val scope = rememberCoroutineScope()
    // Held in a MutableState passed to the gesture, so the handler can set it; the layer block
    // reads it, so a press rescales the layer without rebuilding the column.
    val pressed = remember { mutableStateOf(false) }
    // Read inside the gesture, so a press always sees the current price and coins.
    val locked by rememberUpdatedState(!affordable)
    val color = if (affordable) accent else Color.White.copy(alpha = 0.35f)
    Column(
        modifier
            .graphicsLayer {
                val s = if (pressed.value) 0.94f else 1f
                scaleX = s; scaleY = s; alpha = if (affordable) 1f else 0.55f
            }
            .pointerInput(up.id) {
                detectTapGestures(onPress = { handleUpgradePress(locked, scope, pressed, app, up) })
            }
            .glass(14.dp, color, 0.8f)
            .padding(vertical = 8.dp, horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Icon(sfIcon(up.icon), null, Modifier.size(20.dp), tint = color)
        Text(tr(up.nameKey), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        // The coins upgrade shows its current value through RunUpgrades.value(lv); every other
        // upgrade shows its level number.
        Text(if (up.id == "coins") tr("ru.coins.value", RunUpgrades.value(lv)) else tr("upgrade.lvl", lv),
            color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A maxed upgrade shows the max label instead of a price; the price is gold only when it
        // can be bought now.
        Text(if (maxed) tr("max") else abbr(cost), color = if (affordable) KeyGold else Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

/** Pause menu: the run's stats, resume, and leaving the run behind a confirmation. */
@Composable
private fun PauseOverlay(app: AppState, accent: Color, onResume: () -> Unit) {
    // Local to the overlay, so the confirmation closes again whenever the overlay leaves
    // composition, for example after resuming.
    var confirm by remember { mutableStateOf(false) }
    // The empty clickable without indication takes taps on the dimmed backdrop, so they do not
    // reach the HUD or the game view under it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.78f))
        .clickable(remember { MutableInteractionSource() }, null) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).widthIn(max = 360.dp).background(CardBg, RoundedCornerShape(22.dp))
                .border(1.5.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                .verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(tr("paused"), fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            RunStats(app, accent)
            PrimaryButton(tr("btn.resume"), accent, icon = Icons.Filled.PlayArrow, onClick = onResume)
            PrimaryButton(tr("pause.home"), accent, icon = Icons.Filled.Home, prominent = false) { confirm = true }
        }
        // The confirmation is drawn inside the same Box after the card, so it covers the pause
        // menu.
        if (confirm) {
            ConfirmCard(
                tr("pause.home.confirm"), tr(if (app.grindRun) "pause.home.warnGrind" else "pause.home.warn"),
                tr("pause.home.leave"), tr("common.cancel"), hex(0xFF5E6D),
                onConfirm = {
                    // Keys and diamonds are credited as they drop, so leaving a normal or endless
                    // run takes this run's back off; a grind run keeps what it farmed.
                    if (!app.grindRun) {
                        // For example, state.keys 50 and runKeys 8 leave 42; the run counters are
                        // then zeroed and the save is written before going back to the map.
                        app.state.keys -= app.runKeys; app.state.diamonds -= app.runDiamonds
                        app.runKeys = 0; app.runDiamonds = 0; app.save()
                    }
                    app.returnToMap()
                },
                onCancel = { confirm = false },
            )
        }
    }
}

/** The ball's stats for this run: the save's derived values with the run upgrades applied; the
 *  card effects only once they are active. */
@Composable
private fun RunStats(app: AppState, accent: Color) {
    // Every row is a key and value pair; the keys go through tr when drawn and the values are
    // already formatted.
    val s = app.state
    // Rounds to a whole percent, so 0.155 shows as 16%.
    val pct = { v: Double -> "${(v * 100).roundToInt()}%" }
    // Locale.US keeps the decimal point whatever the device locale; a base speed of 1.25 with a
    // run multiplier of 1.2 shows ×1.50.
    val x = { v: Double -> "×" + String.format(Locale.US, "%.2f", v) }
    val rows = buildList {
        // The run's flat damage bonus is wrapped in BigNumber and added to the save's per-hit
        // damage before formatting.
        add("stats.damage" to (s.damagePerHit + BigNumber(app.runDamageAdd)).formatted())
        add("stats.speed" to x(s.ballSpeedMult * app.runSpeedMult))
        add("stats.balls" to "${s.ballCount}")
        add("stats.crit" to pct(s.doubleDamageChance + app.runCritBonus))
        add("stats.coins" to String.format(Locale.US, "%.1f", app.coinsPerHitValue))
        // From here on each card effect gets a row only when its value shows it is active.
        if (s.ramBonus > 0) add("stats.ram" to "+" + pct(s.ramBonus))
        if (s.berserkMax > 0) add("stats.berserk" to "+" + pct(s.berserkMax))
        if (s.chestFortune > 0) add("stats.fortune" to "+${s.chestFortune}")
        if (s.freezeChance > 0) add("stats.freeze" to pct(s.freezeChance))
        // The multiplier is cut to an integer by toInt, so 2.9 is shown as 2.
        if (s.annihilatorInterval > 0) add("stats.annih" to tr("stats.annih.val", s.annihilatorMult.toInt()))
        if (s.phoenixCharges > 0) add("stats.phoenix" to tr("stats.phoenix.val", s.phoenixCharges))
        // Multipliers below 1 are shown as a reduction: 0.85 gives −15%.
        if (s.shrinkSpeedMult < 1) add("stats.slowmo" to "−" + pct(1 - s.shrinkSpeedMult))
        if (s.ringHPMult < 1) add("stats.ringhp" to "−" + pct(1 - s.ringHPMult))
        if (s.extraKeyChance > 0) add("stats.keychance" to pct(s.extraKeyChance))
        // Multipliers above 1 are shown as a gain: 1.3 gives +30%.
        if (s.diamondMult > 1) add("stats.diamonds" to "+" + pct(s.diamondMult - 1))
    }
    Column(Modifier.fillMaxWidth().glass(16.dp, accent, 0.7f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("stats.title"), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        rows.forEach { (k, v) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr(k), Modifier.weight(1f), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                Text(v, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/** End of a run: won level, lost level, or an endless/grind tally; the rewarded bonuses; then
 *  the next level (or a retry) and the map. */
@Composable
private fun ResultOverlay(app: AppState, accent: Color, level: Int) {
    // The read subscribes this overlay to rev, so a paid bonus redraws the reward tiles.
    app.rev // the run counters are plain fields; bonuses bump the revision when they pay
    var chest by remember { mutableStateOf<ChestReward?>(null) }
    // keysDoubled and chestTaken are checked both in the button's enabled state and in the ad
    // callback, so each bonus can be granted once while this overlay lives.
    var keysDoubled by remember { mutableStateOf(false) }
    var chestTaken by remember { mutableStateOf(false) }
    // An endless run never counts as won, even if levelWon is set.
    val won = app.levelWon && !app.endlessRun
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f))
        .clickable(remember { MutableInteractionSource() }, null) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 380.dp).verticalScroll(rememberScrollState()).statusBarsPadding()
                .navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Endless is checked first, so endless and grind runs always get the tally rather than
            // the win or lose header.
            when {
                app.endlessRun -> EndlessTally(app, accent)
                won -> {
                    Icon(sfIcon("checkmark.seal.fill"), null, Modifier.size(58.dp), tint = accent)
                    Text(tr("result.win.title", level), fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    // The title uses the level frozen at run start, while this line uses
                    // state.level, which has already moved to the next level.
                    Text(tr("result.win.sub", app.state.level), color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp)
                }
                else -> {
                    Icon(sfIcon("heart.circle.fill"), null, Modifier.size(58.dp), tint = hex(0xFF5E6D))
                    Text(tr("result.lose.title"), fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Text(tr("result.lose.sub"), color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                RewardTile(KeyIcon, KeyGold, tr("stat.keys"), app.runKeys, Modifier.weight(1f))
                RewardTile(DiamondIcon, Diamond, tr("stat.diamonds"), app.runDiamonds, Modifier.weight(1f))
            }
            // Lost normal levels get no bonus section; won levels and endless runs get the
            // doubled-reward option.
            if (won || app.endlessRun) {
                Text(tr("bonus.header"), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
                if (app.runRewardDoubled) {
                    Text(tr("reward.doubled"), color = Accent, fontSize = 14.sp, fontWeight = FontWeight.Black)
                } else {
                    PrimaryButton(tr("ad.doubleReward"), KeyGold, icon = sfIcon("play.rectangle.fill"),
                        prominent = false) { app.doubleRunReward() }
                }
                if (won) {
                    PrimaryButton(tr("ad.x2level"), KeyGold, icon = KeyIcon, enabled = !keysDoubled, prominent = false) {
                        // The callback's flag must be true for the grant to happen; a negative
                        // result changes nothing and leaves the button usable.
                        app.ads.showRewarded("x2_level") { if (it && !keysDoubled) { keysDoubled = true; app.doubleLevelKeys() } }
                    }
                    PrimaryButton(tr("ad.freeChest"), KeyGold, icon = sfIcon("shippingbox.fill"), enabled = !chestTaken,
                        prominent = false) {
                        // The granted chest is kept in local state, which opens ChestOpenView at
                        // the bottom of this Box.
                        app.ads.showRewarded("free_chest") { if (it && !chestTaken) { chestTaken = true; chest = app.grantFreeChest() } }
                    }
                }
            }
            if (won) {
                PrimaryButton(tr("btn.continue"), accent, icon = Icons.AutoMirrored.Filled.ArrowForward) { app.requestPlay() }
            } else {
                PrimaryButton(tr("btn.retry"), accent, icon = Icons.Filled.Refresh) {
                    // A retry keeps the run's mode: endless only when it is not a grind run, grind
                    // when it was one, otherwise a normal level.
                    app.requestPlay(endless = app.endlessRun && !app.grindRun, grind = app.grindRun)
                }
            }
            PrimaryButton(tr("btn.map"), Color.White, icon = Icons.Filled.Map, prominent = false) { app.returnToMap() }
        }
        // Drawn last in the Box, so the chest view covers the result; closing it clears chest and
        // shows the result again.
        chest?.let { ChestOpenView(app, it, false) { chest = null } }
    }
}

/** Endless and grind tally: rings destroyed and, in endless, the record against the best before
 *  the run (grind runs keep no record). */
@Composable
private fun EndlessTally(app: AppState, accent: Color) {
    // The count is rings cleared this run, compared with endlessPrevBest, the best held before the
    // run.
    val n = app.ringsCleared
    val prev = app.endlessPrevBest
    Text(tr("endless.title"), color = accent, fontSize = 28.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
    Text(tr("endless.destroyed", n), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    if (!app.grindRun) {
        when {
            // For example, prev 20 and n 25 show a new best beaten by 5; with prev 0 only the
            // new-best line appears; an equal count shows neither line.
            n > prev -> {
                Text(tr("endless.newBest"), color = KeyGold, fontSize = 18.sp, fontWeight = FontWeight.Black)
                if (prev > 0) Text(tr("endless.beatBy", n - prev), color = Accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            n < prev -> Text(tr("endless.shortBy", prev - n), color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp)
        }
        // Shows the saved endlessBest rather than prev, so after a new record it already holds
        // this run's count.
        Text(tr("endless.best", app.state.endlessBest), color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp,
            fontWeight = FontWeight.Bold)
    }
}

/**
 * One result tile: the icon, the amount gained and its label, tinted with the given colour.
 */
@Composable
private fun RewardTile(icon: ImageVector, color: Color, label: String, n: Int,
                       modifier: Modifier) {
    Column(modifier.glass(16.dp, color, 0.8f).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        // The plus sign is always added, even when nothing was earned.
        Text("+${abbr(n)}", color = color, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Нажатие — покупка; удержание — ускоряющийся автоповтор покупки до отпускания. */
private suspend fun PressGestureScope.handleUpgradePress(
    locked: Boolean,
    scope: CoroutineScope,
    pressed: MutableState<Boolean>,
    app: AppState,
    up: RunUpgrade,
) {
    // A press that starts while the upgrade is locked is ignored completely, with no scale
    // feedback and no purchase.
    if (locked) return
    pressed.value = true
    // The loop runs in the composition scope, not the gesture scope, so it buys while this
    // function is suspended in awaitRelease.
    val repeatJob = scope.launch {
        // The first purchase happens at once on press, before any delay.
        app.buyRunUpgrade(up.id)
        var d = 280L
        delay(d)
        while (true) {
            app.buyRunUpgrade(up.id)
            // Each wait is 82% of the one before, cut to a whole number, with a 40 ms floor: 280,
            // 229, 187, 153, 125, 102, 83, 68, 55, 45, then 40 from there on.
            d = (d * 0.82).toLong().coerceAtLeast(40L)
            delay(d)
        }
    }
    // awaitRelease returns on release and throws if the gesture is cancelled; either way the
    // finally block runs.
    try {
        awaitRelease()
    } finally {
        // The loop has no exit of its own, so this cancel is what stops repeat buying; the scale
        // is reset after it.
        repeatJob.cancel()
        pressed.value = false
    }
}
