/*
 * Draws the endless-mode leaderboard as a full-screen Compose view. It reads AppState for the rev
 * counter, the endless best score, the display name and the profile icon and colour indices. It
 * asks Leaderboard for the entries to list and for the player's rank, then lays out a back button
 * with a title, a rank summary line and a scrolling list. The player's own row is marked by its
 * isPlayer flag with a green fill, a border and a localized label in place of the name. Leaving
 * the screen is handed to the caller through onClose.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.Leaderboard
import com.lanleria.roundead.model.ProfileCatalog

/** Endless leaderboard: entries including the player, and the player's rank by their best endless score. */
@Composable
fun LeaderboardScreen(app: AppState, onClose: () -> Unit) {
    app.rev // read so the screen recomposes when the app state changes
    // Passes the player's best score, name, icon and colour, so the player's entry shows with
    // their chosen look among the other entries.
    val entries = Leaderboard.entries(
        app.state.endlessBest,
        app.displayName,
        ProfileCatalog.icon(app.profileIconIndex),
        ProfileCatalog.color(app.profileColorIndex),
    )
    // The rank comes from the best score alone and is worked out apart from the list, so the
    // summary line does not depend on where the player's entry falls in entries.
    val myRank = Leaderboard.rank(app.state.endlessBest)
    // One colour serves the player's row fill at 0.14 alpha, its border at 0.5 alpha, and the
    // full-strength "you" label.
    val green = hex(0x39FF88)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first inside the Box, so it sits beneath the Column that follows.
        NeonBackground(BgDeep, hex(0xC07AFF))
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 22.dp),
        ) {
            Row(
                Modifier.padding(top = 14.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircleIconButton(Icons.Filled.ChevronLeft, onClick = onClose)
                Text(tr("lb.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            // The localized template is filled with two values, the player's rank and
            // Leaderboard.totalPlayers, in that order.
            Text(
                tr("lb.yourRank", myRank, Leaderboard.totalPlayers),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
            )
            Spacer(Modifier.height(12.dp))

            LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The shown position is idx + 1, so it follows the order in which Leaderboard
                // returns the entries; the third item in the list shows "3".
                itemsIndexed(entries) { idx, e ->
                    val tint = hex(e.tint)
                    // The row's fill, border and label are all picked by isPlayer. The then call
                    // adds a border only for the player, and passes the empty Modifier for every
                    // other row.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(
                                if (e.isPlayer) green.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.05f),
                                RoundedCornerShape(11.dp),
                            )
                            .then(if (e.isPlayer) Modifier.border(1.dp, green.copy(alpha = 0.5f), RoundedCornerShape(11.dp)) else Modifier)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("${idx + 1}", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(26.dp), textAlign = TextAlign.End)
                        Box(Modifier.size(28.dp).background(tint.copy(alpha = 0.25f), CircleShape), contentAlignment = Alignment.Center) {
                            Text(e.icon, fontSize = 13.sp)
                        }
                        // The weight of 1 gives the name all the width left over, which keeps the
                        // score at the right edge. The single-line limit stops long names from
                        // wrapping and making the row taller.
                        Text(
                            if (e.isPlayer) tr("lb.you") else e.name,
                            color = if (e.isPlayer) green else Color.White,
                            fontSize = 13.sp,
                            fontWeight = if (e.isPlayer) FontWeight.Black else FontWeight.ExtraBold,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                        )
                        Text("${e.score}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // A small centered note sits after the last entry, so it is only seen at the end
                // of the scroll.
                item {
                    Text(
                        tr("lb.simulated"),
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 10.sp,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        textAlign = TextAlign.Center,
                    )
                }
                // One more trailing item is added after the note, and its content lambda is taken
                // from LeaderboardScreenSingletons.botsNote.
                item(content = LeaderboardScreenSingletons.botsNote)
            }
        }
    }
}
