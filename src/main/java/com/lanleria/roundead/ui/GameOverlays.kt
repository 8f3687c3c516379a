package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.tr

/** "Continue?" after the first crush of a run: a rewarded ad revives the ball (the crushing ring
 *  breaks), giving up ends the run. The engine waits on the answer. */
@Composable
fun ContinueOverlay(app: AppState) {
    val danger = hex(0xFF5E6D)
    // The dim swallows taps, so only the two choices answer.
    ModalCard(danger) {
        Icon(sfIcon("heart.circle.fill"), null, Modifier.size(54.dp), tint = danger)
        Text(tr("continue.title"), fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(tr("continue.sub"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, textAlign = TextAlign.Center)
        PrimaryButton(tr("continue.watch"), Accent, icon = sfIcon("play.rectangle.fill")) { app.continueViaAd() }
        Text(tr("continue.giveUp"), color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.pressable { app.deliverContinue(false) }.padding(8.dp))
    }
}

/** Drawn over everything while a rewarded ad plays: the ad mark, its placement and a note that
 *  the reward follows. Taps are swallowed. */
@Composable
fun RewardedAdOverlay(app: AppState) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))
        .clickable(remember { MutableInteractionSource() }, null) {}, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(tr("ad.label"), color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp,
                modifier = Modifier.background(KeyGold, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp))
            Icon(sfIcon("play.rectangle.fill"), null, Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.85f))
            Text(app.ads.label, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            PulsingDot(KeyGold)
            Text(tr("ad.rewardSoon"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        }
    }
}
