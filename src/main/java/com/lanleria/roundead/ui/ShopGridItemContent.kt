/*
 * Draws the item at a grid index as a SkinCard for the AppState.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.lanleria.roundead.AppState
import com.lanleria.roundead.model.BallSkin

internal class ShopGridItemContent(
    private val items: List<Any?>,
    private val app: AppState,
) {
    @Composable
    fun LazyGridItemScope.ItemContent(index: Int) {
            // The cast fails unless items holds a BallSkin at index.
            SkinCard(app, items[index] as BallSkin)
        }
}
