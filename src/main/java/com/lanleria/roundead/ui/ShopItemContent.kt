/*
 * Renders the fixed header block of the shop grid inside one lazy grid item: a daily section, a
 * free section with two ad offers, then the skins section header. What it shows depends only on
 * the AppState passed at construction.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.tr

internal class ShopItemContent(private val app: AppState) {
    @Composable
    fun LazyGridItemScope.Content() {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeader(tr("shop.section.daily"))
                DailyRow(app)
                Spacer(Modifier.height(10.dp))
                SectionHeader(tr("shop.section.free"))
                // The detail text gets the current key reward as a format argument, and the lambda
                // runs watchAdForKeys only when AdRow invokes it.
                AdRow(tr("adshop.keys.title"),
                    tr("adshop.keys.detail", app.adKeyReward),
                    KeyIcon,
                    KeyGold,
                    { app.watchAdForKeys() })
                AdRow(tr("adshop.diamonds.title"),
                    tr("adshop.diamonds.detail", app.adDiamondReward),
                    DiamondIcon,
                    Diamond,
                    { app.watchAdForDiamonds() })
                // This adds to the column's own 10 dp spacing, which gives a wider gap between
                // sections.
                Spacer(Modifier.height(10.dp))
                SectionHeader(tr("shop.section.skins"))
            }
        }
}
