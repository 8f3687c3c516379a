package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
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
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.ChestReward
import com.lanleria.roundead.model.Cards

/** Chest reveal over a dim backdrop: the tier, the diamonds and cards dropped; with [canDouble]
 *  a rewarded ad grants the same reward once more. "btn.collect" calls [onDone]. */
@Composable
fun ChestOpenView(app: AppState, reward: ChestReward, canDouble: Boolean, onDone: () -> Unit) {
    var doubled by remember(reward) { mutableStateOf(false) }
    val tint = hex(reward.tier.tintHex)
    // The backdrop swallows taps; only the buttons close the reveal.
    ModalCard(tint) {
        IconTile(sfIcon("shippingbox.fill"), tint, 72.dp, 18.dp, 34.dp)
        Text(tr("chest.openedTitle", reward.tier.displayName.uppercase()), color = tint,
            fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(DiamondIcon, null, Modifier.size(18.dp), tint = Diamond)
            Text("+${reward.diamonds}", color = Diamond, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Text(tr("reward.cardsCount", reward.cardIDs.size), fontSize = 13.sp, fontWeight = FontWeight.Bold,
            color = Color.White.copy(alpha = 0.7f))
        // One line per card kind, with its copies.
        reward.cardIDs.groupingBy { it }.eachCount().forEach { (id, n) ->
            val card = Cards.by(id)
            Text(if (n > 1) "${card.localizedName} ×$n" else card.localizedName,
                color = hex(card.rarity.colorHex), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        if (doubled) {
            Text(tr("reward.doubled"), color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Black)
        } else if (canDouble) {
            PrimaryButton(tr("btn.double"), KeyGold, icon = sfIcon("play.rectangle.fill"), prominent = false) {
                app.ads.showRewarded("chest_double") { granted ->
                    if (granted && !doubled) { app.grantChestDouble(reward); doubled = true }
                }
            }
        }
        PrimaryButton(tr("btn.collect"), tint, modifier = Modifier.fillMaxWidth(), onClick = onDone)
    }
}
