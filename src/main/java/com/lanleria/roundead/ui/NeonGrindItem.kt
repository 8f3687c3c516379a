/*
 * Renders a lazy-list item showing a mode card with an Autorenew icon, the hex(0xFF9E2E) value and
 * translated grind title and subtitle.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.tr

internal class NeonGrindItem(val app: AppState) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The card is inset 18 dp at each side and 14 dp below, and its trailing lambda calls
        // app.requestPlay(true, true).
        NeonModeCard(
            Icons.Filled.Autorenew,
            hex(0xFF9E2E),
            tr("grind.cardTitle"),
            tr("grind.cardSub"),
            modifier = Modifier
                .padding(horizontal = 18.dp)
                .padding(bottom = 14.dp),
        ) { app.requestPlay(true, true) }
    }
}
