/*
 * Shows the settings screen as a scrollable column over a neon background tinted with the current
 * world's accent colour. It has sound and haptics toggles, a language picker, legal links, a
 * feedback entry and an optional progress reset. Every control reads its current value from
 * app.state and writes changes back through AppState setters or methods, so the screen holds no
 * copy of the settings. The only local state is whether the reset confirmation is open. The
 * private ToggleRow and LinkRow helpers give the repeated rows a shared glass look and a fixed
 * icon column.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.tr

@Composable
fun SettingsScreen(app: AppState, showReset: Boolean = true, onClose: () -> Unit) {
    app.rev // read so the screen recomposes when the revision changes
    // Keyed on Unit, so the analytics screen event fires once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { Analytics.screen("settings") }
    // Held with remember, so an open confirmation is lost if the screen leaves composition.
    var showConfirm by remember { mutableStateOf(false) }
    val accent = hex(app.world.accent)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NeonBackground(BgDeep, accent)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircleIconButton(Icons.Filled.ChevronLeft, onClick = onClose)
                Text(tr("settings.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
            }

            // Each switch is controlled: its position always comes from app.state, and the
            // callback only hands the new value to the AppState setter.
            ToggleRow(tr("settings.music"), Icons.Filled.MusicNote, app.state.musicOn, accent,
                { app.setMusic(it) })
            ToggleRow(tr("settings.sounds"), Icons.Filled.VolumeUp, app.state.soundOn, accent,
                { app.setSound(it) })
            ToggleRow(tr("settings.haptics"), Icons.Filled.Vibration, app.state.hapticsOn, accent,
                { app.setHaptics(it) })

            // language selector
            Row(
                Modifier.fillMaxWidth().glass(16.dp).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The outer 28dp width wins over the later 18dp size, so every row gets the same
                // icon column and the labels line up.
                Icon(Icons.Filled.Language, null, Modifier.width(28.dp).size(18.dp), tint = accent)
                Text(tr("settings.language"), Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                // Each pair is a stored language key and its button label; only the "system" label
                // goes through tr, while EN and RU are fixed text.
                listOf("system" to tr("lang.system"), "en" to "EN", "ru" to "RU").forEach { (k, label) ->
                    val sel = app.state.language == k
                    // pressable comes after the 6dp start padding but before the background, so
                    // taps hit the pill itself and not the gap beside it.
                    Text(
                        label,
                        Modifier.padding(start = 6.dp)
                            .pressable { app.setLanguage(k) }
                            .background(if (sel) accent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (sel) Color.Black else Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // The privacy and terms rows differ only in label, icon and the address passed to
            // app.openUrl.
            LinkRow(tr("settings.privacy"), Icons.Filled.Shield, accent) {
                app.openUrl("https://studio.example/privacy")
            }
            LinkRow(tr("settings.terms"), Icons.Filled.Description, accent) {
                app.openUrl("https://studio.example/terms")
            }

            // feedback entry
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp)
                    .pressable { app.showFeedback = true }
                    .background(CardBg, RoundedCornerShape(18.dp))
                    .border(1.5.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                IconTile(Icons.Filled.Forum, accent, 44.dp, 12.dp, 21.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(tr("feedback.entry"), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(tr("feedback.entrySub"), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.45f))
            }

            Spacer(Modifier.weight(1f))
            // Callers pass showReset = false to hide the reset button; the confirmation path below
            // can then never open.
            if (showReset) {
                // The same hex(0xFF5E6D) value is used here and again for the confirm card's
                // button, so both must be changed together.
                val danger = hex(0xFF5E6D)
                // Tapping the button only opens the confirmation; progress is reset only from the
                // confirm card.
                Text(tr("settings.reset"),
                    Modifier.fillMaxWidth().pressable { showConfirm = true }
                        .glass(14.dp, danger)
                        .padding(vertical = 14.dp),
                    color = danger, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center)
            }
            Text("RounDead · STUDIO",
                Modifier.align(Alignment.CenterHorizontally),
                color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp)
        }

        // Placed after the Column inside the Box, so the card draws on top of the scrolled content
        // instead of scrolling with it.
        if (showConfirm) {
            val danger = hex(0xFF5E6D)
            ConfirmCard(
                tr("settings.resetConfirmTitle"), tr("settings.resetMsg"),
                tr("settings.resetConfirm"), tr("common.cancel"), danger,
                onConfirm = { showConfirm = false; app.resetProgress(); onClose() },
                onCancel = { showConfirm = false },
            )
        }
    }
}

/**
 * Draws a glass row with an accent icon, a label that takes the spare width and a Switch tinted
 * with the accent when on. The row keeps no state: checked is shown as given, and each toggle is
 * reported through onChange.
 */
@Composable
private fun ToggleRow(label: String, icon: ImageVector, checked: Boolean, accent: Color,
                      onChange: (Boolean) -> Unit) {
    // The vertical padding is 6dp rather than the 14dp of the other rows because the Switch
    // already adds height.
    Row(
        Modifier.fillMaxWidth().glass(16.dp).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, null, Modifier.width(28.dp).size(18.dp), tint = accent)
        Text(label, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Switch(checked, onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = accent))
    }
}

/**
 * Draws a glass row that runs onClick when tapped anywhere on it. It shows an accent icon, a label
 * filling the middle and a faint trailing chevron.
 */
@Composable
private fun LinkRow(label: String, icon: ImageVector, accent: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().pressable(onClick = onClick).glass(16.dp).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, null, Modifier.width(28.dp).size(18.dp), tint = accent)
        Text(label, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.4f))
    }
}

/** Modal confirmation card over a dim backdrop that swallows taps: title, message, a confirm
 *  button in [color] and a plain cancel button. */
@Composable
fun ConfirmCard(
    title: String, message: String, confirmText: String, cancelText: String, color: Color,
    onConfirm: () -> Unit, onCancel: () -> Unit,
) {
    ModalCard(color) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(message, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp, textAlign = TextAlign.Center)
        PrimaryButton(confirmText, color, onClick = onConfirm)
        PrimaryButton(cancelText, Color.White, prominent = false, onClick = onCancel)
    }
}
