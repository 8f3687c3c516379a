package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.model.Card

/**
 * One slot of the cards grid. While the onboarding step is open and nothing is
 * selected, the power card gets a highlight ring and reports its bounds.
 * The bounds callback and the select lambda are memoized via remember(...).
 */
@Composable
fun LazyGridItemScope.CardsGridItem(
    index: Int,
    items: List<Card>,
    app: AppState,
    openStep: Boolean,
    selected: MutableState<Card?>,
    powerBounds: MutableState<Rect?>,
) {
    val card = items[index]
    // Read so this item recomposes when the app state revision changes.
    app.rev
    val isPowerCard = card.id == "power"
    // The ring shows only on the card with id "power", and disappears once any card is selected.
    val highlighted = openStep && isPowerCard && selected.value == null
    val ring = Modifier.highlightRing(highlighted, hex(card.rarity.colorHex), 14.dp)
    // This item never clears powerBounds, so the last reported rect stays after the highlight
    // ends.
    val bounds = if (highlighted) {
        // Remembered inside the branch, so the lambda is dropped when highlighting stops and
        // rebuilt when it returns.
        val capture = remember { { rect: Rect -> powerBounds.value = rect } }
        Modifier.captureBounds(capture)
    } else Modifier
    Box(ring.then(bounds), contentAlignment = Alignment.TopStart) {
        // Keyed on card so a reused slot selects its current card, not an earlier one.
        val select = remember(card) { { selected.value = card } }
        CardCell(app, card, select)
    }
}
