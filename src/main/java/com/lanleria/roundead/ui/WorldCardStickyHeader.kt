package com.lanleria.roundead.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanleria.roundead.model.World

/**
 * Wraps a World so that invoking it inside a lazy-list item renders that world's WorldCard.
 */
internal class WorldCardStickyHeader(val world: World) {

    @Composable
    operator fun LazyItemScope.invoke() {
        WorldCard(world)
    }
}
