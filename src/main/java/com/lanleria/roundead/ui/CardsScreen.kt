/*
 * Draws the card collection screen: a header with a back button and the diamond balance, a
 * three-column grid split into rarity sections, and a modal detail panel for one card where it can
 * be opened or upgraded. CardsScreen keeps the selected card in a MutableState and passes that
 * state object to every grid item. While it is non-null, CardDetailOverlay is drawn on top, and
 * its close callback sets it back to null. During the OPEN_CARD onboarding step the grid gains a
 * full-width tip row, and the bounds of the tip and of a target cell are written into shared Rect
 * states. A scrim reads those bounds while no card is selected.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.OnboardStep
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.core.abbr
import com.lanleria.roundead.model.Card
import com.lanleria.roundead.model.Cards
import com.lanleria.roundead.model.Rarity

@Composable
fun CardsScreen(app: AppState, onClose: () -> Unit) {
    // Keyed on Unit, so the effect runs once when the screen enters composition. The screen event
    // is logged once per visit, not on every recomposition.
    LaunchedEffect(Unit) { Analytics.screen("cards") }
    // The state object is kept, not only the delegate, because the object itself is handed to each
    // grid item so a cell can set the selection. The delegated selected below reads and clears the
    // same value.
    val selectedState = remember { mutableStateOf<Card?>(null) }
    var selected by selectedState
    // Bounds of the onboarding target cell and of the onboarding tip, used by the scrim.
    val cardCellRect = remember { mutableStateOf<Rect?>(null) }
    // Holds the last measured bounds of the tip row and is never reset to null here. It keeps its
    // old value after the row leaves the layout.
    val hintRect = remember { mutableStateOf<Rect?>(null) }

    // Children of this Box draw in order, so the overlay, added last, covers the scrim, and the
    // scrim covers the grid.
    Box(Modifier.fillMaxSize()) {
        NeonBackground(BgDeep, hex(0xC07AFF))
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // header: back button, title, diamond pill
            Row(Modifier.padding(horizontal = 22.dp).padding(top = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircleIconButton(Icons.Filled.ChevronLeft, onClick = onClose)
                Text(tr("cards.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                // read so the pill recomposes when the app state changes
                app.rev
                CurrencyPill(DiamondIcon, abbr(app.state.diamonds), Diamond)
            }
            // Computed once per composition. It both adds the tip row and is passed to each grid
            // item, so the two always agree on whether onboarding is active.
            val onboardCards = app.onboard == OnboardStep.OPEN_CARD
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 2.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Onboarding tip as the top-most row of the grid.
                if (onboardCards) {
                    // A span of 3 matches GridCells.Fixed(3), so the tip fills a whole row. The
                    // rarity headers use the same span, and both must change if the column count
                    // changes.
                    item(span = { GridItemSpan(3) }) {
                        // boundsInRoot gives root-relative coordinates, and this callback fires
                        // again whenever the row moves. The stored rect therefore follows
                        // scrolling while the row is laid out.
                        Box(Modifier.onGloballyPositioned { hintRect.value = it.boundsInRoot() }) {
                            OnboardingHint()
                        }
                    }
                }
                // Sections follow the declaration order of Rarity.entries. The return@forEach
                // skips only the current rarity, so an empty rarity gets neither a header nor
                // cells.
                Rarity.entries.forEach { rarity ->
                    val list = Cards.byRarity(rarity)
                    if (list.isEmpty()) return@forEach
                    item(span = { GridItemSpan(3) }) { RarityHeader(rarity) }
                    // Each grid item gets its index plus the whole list for this rarity, not a
                    // single card.
                    items(list.size) { index ->
                        CardsGridItem(index, list, app, onboardCards, selectedState, cardCellRect)
                    }
                }
            }
        }
        // Dim everything but the target card until the player opens a card.
        if (app.onboard == OnboardStep.OPEN_CARD && selected == null) {
            // No scrim is drawn until the target cell has reported its bounds. Until then the
            // screen is not dimmed, while hintRect may still be null and is passed as it is.
            cardCellRect.value?.let { OnboardScrim(it, hintRect.value) }
        }
        // Clearing selected closes the overlay and, while the step is still OPEN_CARD, brings the
        // scrim back.
        selected?.let { CardDetailOverlay(app, it, { selected = null }) }
    }
}

/**
 * One grid tile, built from the card's level, copies, needed copies and upgrade readiness in
 * app.state. The glass border is green when an upgrade is ready, the rarity colour when owned, and
 * white otherwise, with alpha 0.8 for owned and 0.5 for locked. A locked card shows a lock icon
 * and the locked label, and no effect text.
 */
@Composable
internal fun CardCell(app: AppState, card: Card, onClick: () -> Unit) {
    val id = card.id
    val level = app.state.cardLevel(id)
    // Level 0 means the card has not been opened; any positive level counts as owned.
    val owned = level > 0
    val maxed = app.state.cardMaxed(id)
    val copies = app.state.cardCopiesOwned(id)
    val need = app.state.cardCopiesForNext(id)
    val ready = app.state.canUpgradeCard(id)
    val rColor = hex(card.rarity.colorHex)
    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 142.dp)
            .pressable(onClick = onClick)
            .glass(14.dp, if (ready) hex(0x36E07A) else if (owned) rColor else Color.White, if (owned) 0.8f else 0.5f)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box {
            if (owned) {
                IconTile(sfIcon(card.icon), rColor, 46.dp, 12.dp, 22.dp)
            } else {
                Box(Modifier.size(46.dp).background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    Icon(sfIcon("lock.fill"), null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.45f))
                }
            }
            // Pulsing dot in the top-end corner when an upgrade is available.
            if (ready) {
                // The offset pushes the dot 4dp right and 4dp up, so it sits over the icon's
                // top-end corner rather than inside it.
                Box(Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp)) {
                    PulsingDot(hex(0x36E07A))
                }
            }
        }
        Text(card.localizedName, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(
            if (owned) tr("card.lvlShort", level) else tr("card.locked"),
            fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = if (owned) 1f else 0.55f),
            modifier = Modifier.background(rColor.copy(alpha = if (owned) 0.35f else 0.12f), RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 2.dp)
        )
        if (owned) {
            Text(card.effect(level), fontSize = 8.sp, color = Color.White.copy(alpha = 0.6f), maxLines = 2, textAlign = TextAlign.Center)
        }
        // The weighted spacer pushes the MAX label or progress bar to the bottom. Cells keep their
        // footers aligned even when one has no effect text.
        Spacer(Modifier.weight(1f))
        if (maxed) {
            Text(tr("max"), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, color = rColor)
        } else {
            // locked or have a partial/ready level → copies progress toward the next level
            val f = minOf(copies, need).toFloat() / maxOf(1, need)
            TrackBar(f, rColor, Color.White.copy(alpha = 0.14f), Modifier.fillMaxWidth(), 4.dp)
            Text("${copies}/${need}", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.45f))
        }
    }
}

/** A centered modal over a dim scrim; tapping the scrim or the close × dismisses it. */
@Composable
fun CardDetailOverlay(app: AppState, card: Card, onClose: () -> Unit) {
    // read so the overlay recomposes when the app state changes
    app.rev
    // Reads the same per-card values as CardCell plus the upgrade cost, so the panel and the tile
    // show the same progress for a card.
    val id = card.id
    val level = app.state.cardLevel(id)
    val owned = level > 0
    val maxed = app.state.cardMaxed(id)
    val copies = app.state.cardCopiesOwned(id)
    val need = app.state.cardCopiesForNext(id)
    val cost = app.state.cardUpgradeCost(id)
    val ready = app.state.canUpgradeCard(id)
    val rColor = hex(card.rarity.colorHex)
    // Full-screen dim layer. Its click has no indication, so tapping outside the panel closes it
    // without a ripple.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onClose() },
        contentAlignment = Alignment.Center
    ) {
        // The empty click handler takes taps that land on the panel itself, so they do not fall
        // through to the dim layer and close the overlay.
        Box(Modifier.padding(horizontal = 28.dp).widthIn(max = 320.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}) {
            Column(
                Modifier.fillMaxWidth().neonShadow(Color.Black.copy(alpha = 0.55f), 10.dp, 22.dp)
                    .background(CardBg, RoundedCornerShape(22.dp))
                    .border(1.5.dp, rColor.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Spacer(Modifier.height(4.dp))
                IconTile(sfIcon(card.icon), rColor, 72.dp, 18.dp, 34.dp)
                Text(card.rarity.title.uppercase(), color = rColor, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
                Text(card.localizedName, fontSize = 23.sp, fontWeight = FontWeight.Black)
                Text(if (owned) tr("card.level", level) else tr("card.notOpened"), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.6f))
                // effect text — owned shows current + next; locked shows a neutral placeholder (no real effect shown)
                Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    if (owned) {
                        EffectRow(tr("card.now"), card.effect(level), Color.White)
                        // The next-level row is skipped when maxed, so card.effect is never asked
                        // for a level past the last one.
                        if (!maxed) EffectRow(tr("card.next", level + 1), card.effect(level + 1), rColor)
                    } else {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(sfIcon("questionmark.circle.fill"), null, Modifier.size(26.dp), tint = rColor.copy(alpha = 0.85f))
                            Text(tr("card.hidden"), fontSize = 12.sp, color = Color.White.copy(alpha = 0.6f), textAlign = TextAlign.Center)
                        }
                    }
                }
                if (maxed) {
                    Text(tr("card.maxLevel"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = rColor, modifier = Modifier.padding(vertical = 6.dp))
                } else {
                    // enough depends only on copies. Whether the button is active comes separately
                    // from canUpgradeCard, so a card can have enough copies and still show a
                    // disabled button.
                    val enough = copies >= need
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("$copies / $need", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = if (enough) hex(0x36E07A) else Color.White.copy(alpha = 0.65f))
                        val f = minOf(copies, need).toFloat() / maxOf(1, need)
                        TrackBar(f, if (enough) hex(0x36E07A) else rColor, Color.White.copy(alpha = 0.14f), Modifier.fillMaxWidth(), 4.dp)
                    }
                    if (enough) {
                        // Full-width button, shown once enough copies are collected;
                        // greyed out when the upgrade can't be afforded.
                        val affordable = ready
                        // A locked card shows the open label, but both labels lead to the same
                        // app.upgradeCard call.
                        val label = if (owned) tr("btn.upgrade") else tr("btn.open")
                        val contentColor = if (affordable) Color.Black else Color.White.copy(alpha = 0.5f)
                        Row(
                            Modifier.fillMaxWidth()
                                .graphicsLayer { alpha = if (affordable) 1f else 0.9f }
                                .then(if (affordable) Modifier.neonShadow(rColor.copy(alpha = 0.5f), 6.dp, 14.dp) else Modifier)
                                .background(if (affordable) rColor else Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                                .pressable(affordable) { app.upgradeCard(id) }
                                .padding(vertical = 13.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Black, color = contentColor)
                            // A cost of 0 hides the diamond price, leaving only the label on the
                            // button.
                            if (cost > 0) {
                                Spacer(Modifier.width(6.dp))
                                Icon(DiamondIcon, null, Modifier.size(13.dp), tint = contentColor)
                                Spacer(Modifier.width(2.dp))
                                Text("$cost", fontSize = 16.sp, fontWeight = FontWeight.Black, color = contentColor)
                            }
                        }
                        // The note is shown exactly when the button is greyed out, since both use
                        // the same affordable flag.
                        if (!affordable) {
                            Text(tr("card.noDiamonds"), fontSize = 11.sp, color = Color.White.copy(alpha = 0.5f))
                        }
                    }
                }
            }
            // Aligned to the panel's top-end and drawn after the Column, so it sits above the
            // panel content. It calls the same onClose as a tap on the dim layer.
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                CircleIconButton(Icons.Filled.Close, onClick = onClose)
            }
        }
    }
}

@Composable
private fun EffectRow(label: String, value: String, color: Color) {
    // The label column is fixed at 92dp so the now and next rows line up. The value takes the
    // remaining width through its weight.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.45f), modifier = Modifier.width(92.dp))
        Text(value, fontSize = 12.sp, color = color, modifier = Modifier.weight(1f))
    }
}

/** The "ob.openCard" tip shown above the grid during the OPEN_CARD step. */
@Composable
private fun OnboardingHint() {
    // Uses the same accent colour that CardsScreen passes to its NeonBackground.
    OnboardBanner(tr("ob.openCard"), hex(0xC07AFF))
}

/** Row header of one rarity: its title in its colour. */
@Composable
private fun RarityHeader(rarity: Rarity) {
    // Uses the same uppercase title and rarity colour as the rarity line in the detail panel, with
    // wider letter spacing and top padding to separate the sections.
    Text(rarity.title.uppercase(), color = hex(rarity.colorHex), fontSize = 12.sp,
        fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.padding(top = 8.dp))
}
