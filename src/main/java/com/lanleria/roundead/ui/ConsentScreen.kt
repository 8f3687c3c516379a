/*
 * Shows a consent gate made of a shield icon, a title and body text, a tappable row that toggles a
 * local checked flag, two links that open policy documents through app.openUrl, and a continue
 * button that calls app.giveConsent. The checked flag is remembered Compose state, so each tap
 * recomposes the checkbox icon, its tint and the button's enabled and alpha values together. One
 * screen event goes to Analytics when the screen enters composition. All visible text comes from
 * tr keys.
 */
package com.lanleria.roundead.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Shield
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.tr

@Composable
fun ConsentScreen(app: AppState) {
    // Keyed on Unit, so the analytics call runs once each time the screen enters composition, not
    // on every recomposition caused by toggling the box.
    LaunchedEffect(Unit) { Analytics.screen("consent") }
    // Plain remember keeps the flag across recompositions only, so it starts false again whenever
    // the screen is recreated or re-enters composition.
    var checked by remember { mutableStateOf(false) }
    val accent = Accent

    Box(Modifier.fillMaxSize()) {
        NeonBackground(BgDeep, accent)
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 26.dp, vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // This weighted spacer and the one after the links split the leftover height equally,
            // which centres the content block vertically.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Shield, null, Modifier.size(54.dp), tint = accent)
            Text(tr("consent.title"), fontSize = 26.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center)
            Text(tr("consent.body"), Modifier.padding(horizontal = 6.dp), color = Color.White.copy(alpha = 0.72f),
                fontSize = 14.sp, textAlign = TextAlign.Center)

            // The whole row is the tap target, so tapping the label toggles the flag as well as
            // tapping the icon.
            Row(Modifier.fillMaxWidth().pressable { checked = !checked }.glass(16.dp)
                .padding(14.dp), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Unchecked shows an outline box in dimmed white. Checked shows a filled box in
                // the accent colour.
                Icon(if (checked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                    null, Modifier.size(26.dp),
                    tint = if (checked) accent else Color.White.copy(alpha = 0.55f))
                Text(tr("consent.checkbox"), Modifier.weight(1f), color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }

            // Top alignment keeps the two links level at their first line if one label wraps.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                DocLink(tr("consent.openPolicy")) { app.openUrl("https://studio.example/privacy") }
                DocLink(tr("consent.openTerms")) { app.openUrl("https://studio.example/terms") }
            }
            Spacer(Modifier.weight(1f))
            // Dimmed until the consent box is ticked
            Box(Modifier.graphicsLayer { alpha = if (checked) 1f else 0.45f }) {
                // Passing checked as enabled is what links the button to the box; the alpha
                // wrapper above only changes how the button looks.
                PrimaryButton(tr("consent.continue"), accent,
                    icon = Icons.AutoMirrored.Filled.ArrowForward, enabled = checked) { app.giveConsent() }
            }
        }
    }
}

@Composable
private fun DocLink(title: String, action: () -> Unit) {
    Row(Modifier.pressable(onClick = action), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Description, null, Modifier.size(13.dp), tint = Diamond)
        Text(title, color = Diamond, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}
