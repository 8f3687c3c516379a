package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.AppState.StreakStatus
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.LoginStreak
import com.lanleria.roundead.model.StreakReward

/* ── Серия входов: 7 дней цикла с наградами, забрать / сохранить за рекламу / начать заново. */
@Composable
fun StreakOverlay(app: AppState) {
    // True while the rewarded ad for keeping the streak is on screen, so it cannot start twice.
    var adBusy by remember { mutableStateOf(false) }
    val close = { app.showStreak = false }
    val status = app.streakStatus
    // The day this claim gives (or the day already claimed today).
    val day = app.pendingStreakDay
    // First day of the 7-day cycle the pending day falls in: day 9 shows days 8 to 14.
    val start = (maxOf(1, day) - 1) / LoginStreak.CYCLE * LoginStreak.CYCLE + 1
    // A tap on the backdrop closes the overlay only when nothing is left to claim.
    ModalCard(KeyGold, maxWidth = 360.dp, inset = 16.dp, onBackdrop = { if (!app.streakAvailable) close() }) {
        Icon(sfIcon("flame.fill"), null, Modifier.size(40.dp), tint = KeyGold)
        Text(tr("streak.title"), fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(tr("streak.subtitle", day), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        // 4 + 3 cells, the pending day outlined, the days before it ticked.
        for (row in listOf(0..3, 4..6)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in row) {
                    val d = start + i
                    StreakDayCell(d, marked = d == day, done = d < day || (d == day && status == StreakStatus.CLAIMED_TODAY))
                }
            }
        }
        when (status) {
            StreakStatus.CLAIMABLE, StreakStatus.RESET ->
                PrimaryButton(tr("streak.claim"), KeyGold, icon = sfIcon("gift.fill")) { if (app.claimStreak()) close() }
            StreakStatus.SAVE_WITH_AD -> {
                Text(tr("streak.saveTitle"), color = KeyGold, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center)
                PrimaryButton(tr("streak.saveAd"), KeyGold, icon = sfIcon("play.rectangle.fill"), enabled = !adBusy) {
                    adBusy = true
                    // Only a watched ad keeps the streak; otherwise the overlay stays for another try.
                    app.ads.showRewarded("streak") { granted ->
                        adBusy = false
                        if (granted && app.claimStreak(adSaved = true)) close()
                    }
                }
                PrimaryButton(tr("streak.restart"), Color.White, enabled = !adBusy, prominent = false) {
                    if (app.claimStreak()) close()
                }
            }
            StreakStatus.CLAIMED_TODAY ->
                PrimaryButton(tr("common.close"), KeyGold, prominent = false, onClick = close)
        }
    }
}

/** One day of the cycle: its number and reward. */
@Composable
private fun StreakDayCell(day: Int, marked: Boolean, done: Boolean) {
    val (icon, text, color) = when (val r = LoginStreak.reward(day)) {
        is StreakReward.Diamonds -> Triple(DiamondIcon, "+${r.n}", Diamond)
        is StreakReward.Keys -> Triple(KeyIcon, "+${r.n}", KeyGold)
        is StreakReward.Chest -> Triple(sfIcon("shippingbox.fill"), r.tier.displayName, hex(r.tier.tintHex))
    }
    Column(
        Modifier.width(58.dp)
            .background(if (marked) KeyGold.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
            .border(1.5.dp, if (marked) KeyGold else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(tr("streak.day", day), color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Icon(if (done) Icons.Filled.Check else icon, null, Modifier.size(20.dp), tint = if (done) Accent else color)
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}
