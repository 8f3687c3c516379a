/*
 * Holds one composable lambda, stored once in an object, to be used as the content of a
 * leaderboard lazy-list item.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.core.tr

internal object LeaderboardScreenSingletons {
  /**
   * Shows the translated "lb.bots" string across the full row width, 10 dp below the item above
   * it, in bold 11 sp white at 40% alpha and centered.
   */
  internal val botsNote: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = tr("lb.bots"),
      modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
      color = Color.White.copy(alpha = 0.4f),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }
}
