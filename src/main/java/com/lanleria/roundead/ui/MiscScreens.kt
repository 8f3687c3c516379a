/*
 * Holds three overlay screens and one helper, each reading and writing AppState flags or calling
 * its methods and logging views through Analytics. The rating dialog sends a choice of one to
 * three stars on to the feedback screen by setting showFeedback as it clears showRateUs. The
 * feedback screen keeps its draft in local state and hands it to app.sendFeedback only when it
 * holds non-blank text. The chest info screen renders one TierBlock per ChestTier, and each block
 * turns that tier's rarity weights into whole-number percentages.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.ChestTier
import com.lanleria.roundead.model.Rarity

/* ── Оценка приложения — затемнение + карточка ── */
@Composable fun RateUsDialog(app: AppState) {
    // LaunchedEffect keyed on Unit runs once each time the dialog enters composition, so
    // recompositions do not log the screen again.
    LaunchedEffect(Unit) { Analytics.screen("rate") }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(horizontal = 28.dp).widthIn(max = 320.dp)
                .neonShadow(Color.Black.copy(alpha = 0.55f), 10.dp, 22.dp)
                .background(CardBg, RoundedCornerShape(22.dp))
                .border(1.5.dp, KeyGold.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("rate.title"), fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(tr("rate.sub"), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each star's click captures its own loop value i, so tapping the third star logs
                // stars=3. Every star closes the dialog, and only stars one to three open the
                // feedback screen; a four or five closes with nothing more.
                for (i in 1..5) Icon(Icons.Filled.Star, null, tint = KeyGold, modifier = Modifier.padding(horizontal = 4.dp).size(38.dp).pressable { Analytics.track("rate_selected", mapOf("stars" to i)); app.showRateUs = false; if (i <= 3) app.showFeedback = true })
            }
            Spacer(Modifier.height(4.dp))
            // Dismisses without logging a rating and without opening feedback.
            Text(tr("rate.later"), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.pressable { app.showRateUs = false }.padding(8.dp))
        }
    }
}

/* ── Экран фидбэка (для оценок 1–3★). */
@Composable fun FeedbackScreen(app: AppState, onClose: () -> Unit) {
    LaunchedEffect(Unit) { Analytics.screen("feedback") }
    // Held with remember, so the draft is lost whenever this screen leaves composition.
    var text by remember { mutableStateOf("") }
    val accent = Accent
    // isNotBlank treats whitespace-only input as empty, so "   " keeps sending disabled even
    // though the placeholder is hidden.
    val canSend = text.isNotBlank()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NeonBackground(BgDeep, accent)
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 22.dp).padding(top = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircleIconButton(Icons.Filled.ChevronLeft, onClick = onClose)
                Text(tr("feedback.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
            }
            Box(Modifier.fillMaxWidth().height(180.dp).glass(16.dp).padding(14.dp)) {
                BasicTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxSize(),
                    textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 15.sp, fontFamily = Rounded),
                    cursorBrush = SolidColor(accent),
                    decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder appears only for a truly empty string and is drawn
                        // before inner(), so the real field sits on top of it.
                        if (text.isEmpty()) Text(tr("feedback.placeholder"), color = Color.White.copy(0.4f), fontSize = 15.sp)
                        inner()
                    } })
            }
            Text(tr("feedback.todo"), color = Color.White.copy(0.4f), fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Dims the whole button to 45 percent while canSend is false, on top of the button's
            // own enabled flag.
            Box(Modifier.graphicsLayer { alpha = if (canSend) 1f else 0.45f }) {
                PrimaryButton(tr("feedback.send"), accent, icon = Icons.AutoMirrored.Filled.Send, enabled = canSend) {
                    // Passes the text exactly as typed, without trimming.
                    app.sendFeedback(text)
                }
            }
        }
    }
}

/* ── Что внутри сундуков: по каждому сундуку состав редкостей + шанс %. */
@Composable fun ChestInfoScreen(app: AppState, onClose: () -> Unit) {
    val panel = hex(0x14111E)
    // A tap anywhere on the dimmed backdrop closes the screen; the empty interaction source with
    // null indication means no ripple is shown.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))
        .clickable(remember { MutableInteractionSource() }, null) { onClose() }, contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(horizontal = 24.dp).widthIn(max = 360.dp).heightIn(max = 560.dp)
                .background(panel, RoundedCornerShape(22.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(22.dp))
                .clickable(remember { MutableInteractionSource() }, null) {}
                .padding(20.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(tr("chestInfo.title"), fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            // Blocks appear in the declaration order of ChestTier.entries.
            ChestTier.entries.forEach { tier -> TierBlock(tier) }
            Text(tr("chestInfo.quality"), color = Color.White.copy(0.5f), fontSize = 11.sp)
            Text(tr("common.close"), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().pressable(onClick = onClose)
                    .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(vertical = 12.dp))
        }
    }
}

/**
 * Shows one tier's header with its key cost, then one row per rarity that has a positive weight.
 */
@Composable private fun TierBlock(tier: ChestTier) {
    val clr = hex(tier.tintHex)
    val weights = tier.baseWeights
    // maxOf with 1.0 keeps the division below from dividing by zero when the map is empty or every
    // weight is zero; in that case no rows are shown anyway.
    val sum = maxOf(1.0, weights.values.sum())
    Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(sfIcon("shippingbox.fill"), null, tint = clr, modifier = Modifier.size(16.dp))
            // weight(1f) lets the name fill the spare width, pushing the key icon and cost to the
            // right edge.
            Text(tier.displayName, fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Icon(KeyIcon, null, tint = hex(0xFFE08A), modifier = Modifier.size(13.dp))
            Text("${tier.keyCost}", color = hex(0xFFE08A), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Rows follow Rarity.entries order, not the map's order, so the listing is stable across
        // tiers.
        for (r in Rarity.entries) {
            // A rarity missing from the map counts as zero and is skipped.
            val base = weights[r] ?: 0.0
            // Written as a negated comparison so that zero, negative and NaN weights are all
            // skipped.
            if (!(base > 0.0)) continue
            // toInt truncates, so the shown figures can total less than 100. With weights 60, 30
            // and 10 the sum is 100 and the rows read 60%, 30% and 10%, but with three weights of
            // 1.0 each row reads 33%, for a total of 99%.
            val pct = (100 * (base / sum)).toInt()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(8.dp).background(hex(r.colorHex), CircleShape))
                Text(r.title, color = Color.White.copy(0.85f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                Text("$pct%", color = hex(r.colorHex), fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
