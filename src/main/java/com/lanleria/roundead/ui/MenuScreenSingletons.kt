/*
 * Keeps one composable lambda, stored once in an object, that shows NewWorldsCard as a menu
 * lazy-list item.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MenuScreenSingletons {
  /**
   * The two padding calls stack: 18 dp on each side, then 6 dp above and 8 dp below.
   */
  internal val newWorldsItem: @Composable LazyItemScope.() -> Unit = {
    NewWorldsCard(
      modifier = Modifier.padding(horizontal = 18.dp).padding(top = 6.dp, bottom = 8.dp)
    )
  }
}
