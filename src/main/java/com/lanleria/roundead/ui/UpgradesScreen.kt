/*
 * Builds the permanent-upgrades screen: a header with a back button, title and diamond balance,
 * then a lazy list with one row per entry of InitialUpgrades.all, each bought with diamonds
 * through app.buy. During the BUY_DAMAGE onboarding step, the list starts with a banner and the
 * baseDamage row is ringed. Both report their on-screen bounds into screen-level state, which
 * feeds an OnboardScrim drawn over everything else. The header and each row refresh after a
 * purchase by reading app.rev.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.OnboardStep
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.abbr
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.InitialUpgrade
import com.lanleria.roundead.model.InitialUpgrades

@Composable
fun UpgradesScreen(app: AppState, onClose: () -> Unit) {
    // Keyed on Unit, so the screen view is logged once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { Analytics.screen("upgrades") }

    // Both start null and are filled only by the captureBounds callbacks below. They are
    // remembered so the scrim keeps its geometry across recompositions.
    var targetRect by remember { mutableStateOf<Rect?>(null) }
    var bannerRect by remember { mutableStateOf<Rect?>(null) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NeonBackground(BgDeep, Diamond)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                Modifier.padding(horizontal = 22.dp).padding(top = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircleIconButton(icon = Icons.Filled.ChevronLeft, onClick = onClose)
                    Text(tr("upgrades.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                    // The weighted spacer takes the leftover width, pushing the currency pill to
                    // the row's end.
                    Spacer(Modifier.weight(1f))
                    // Reading rev makes the pill recompose whenever the app state changes.
                    app.rev
                    // The balance goes through abbr rather than being shown raw.
                    CurrencyPill(DiamondIcon, abbr(app.state.diamonds), Diamond)
                }
                Text(tr("upgrades.subtitle"), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }

            val onboardMode = app.onboard == OnboardStep.BUY_DAMAGE
            // The list-building lambda is remembered with onboardMode and app as keys. It is
            // rebuilt only when the step enters or leaves BUY_DAMAGE or a different AppState
            // arrives. Rows still show new levels and prices because each one reads app.rev
            // itself. For example, when onboarding moves past BUY_DAMAGE, the next build drops the
            // banner item and no row passes the highlight.
            val content: LazyListScope.() -> Unit = remember(onboardMode, app) { {
                if (onboardMode) {
                    // Placed as the first list item, so the banner scrolls with the upgrades above
                    // them.
                    item { BuyDamageHint(onBannerRect = { bannerRect = it }) }
                }
                items(InitialUpgrades.all) { u ->
                    UpgradeItem(u, app, onboardMode, onTargetRect = { targetRect = it })
                }
            } }
            LazyColumn(
                contentPadding = PaddingValues(start = 22.dp, top = 4.dp, end = 22.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }

        // Drawn last in the Box so it sits above the header and list; nothing shows until the
        // upgrade item has reported targetRect, while bannerRect may still be null.
        if (app.onboard == OnboardStep.BUY_DAMAGE) {
            targetRect?.let { OnboardScrim(hole = it, banner = bannerRect) }
        }
    }
}

/** The "ob.buyDamage" banner of the BUY_DAMAGE step; reports its bounds for the scrim. */
@Composable
private fun BuyDamageHint(onBannerRect: (Rect) -> Unit) {
    // Bounds are captured on the wrapping Box, so the reported rect covers the whole banner.
    Box(Modifier.captureBounds(onBannerRect)) { OnboardBanner(tr("ob.buyDamage"), Diamond) }
}

/** One permanent upgrade: an UpgradeRow priced in diamonds. During BUY_DAMAGE the baseDamage row
 *  is highlighted and reports its bounds. */
@Composable
private fun UpgradeItem(u: InitialUpgrade, app: AppState, onboardMode: Boolean, onTargetRect: (Rect) -> Unit) {
    app.rev // recompose after a purchase
    val level = app.state.upLevel(u.id)
    // Only the row with id "baseDamage", and only in onboard mode, is the target. Every other row
    // gets a plain Modifier with no ring or bounds report.
    val target = onboardMode && u.id == "baseDamage"
    Box(if (target) Modifier.captureBounds(onTargetRect).highlightRing(true, Diamond) else Modifier) {
        // Cost and the current value use the owned level, while nextValue looks one level ahead.
        // At level 3 the row prices cost(3) and shows value(3) next to value(4). The trailing
        // lambda passes the tap to app.buy.
        UpgradeRow(
            icon = sfIcon(u.icon),
            name = tr(u.name),
            detail = tr(u.detail),
            level = level,
            maxLevel = u.maxLevel,
            costText = abbr(u.cost(level)),
            affordable = app.state.canAfford(u),
            color = Diamond,
            currentValue = u.value(level),
            nextValue = u.value(level + 1),
        ) { app.buy(u) }
    }
}
