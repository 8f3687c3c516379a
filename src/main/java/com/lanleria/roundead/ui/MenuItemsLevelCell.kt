package com.lanleria.roundead.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanleria.roundead.AppState

/**
 * Renders the level cell for the item at the given index.
 */
internal class MenuItemsLevelCell(
    private val items: List<Int>,
    private val app: AppState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each entry is a level number and is passed straight to LevelCell.
        val level = items[index]
        LevelCell(app, level)
    }
}
