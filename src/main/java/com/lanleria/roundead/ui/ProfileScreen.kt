/*
 * Renders a scrollable profile editor where the player edits a name, copies their user ID, and
 * picks an avatar icon and color from catalog grids. The name lives in local state, seeded once
 * from app.playerName. It is written to AppState on every keystroke and again when the back button
 * closes the screen. Icon and color taps write straight to AppState. A short-lived copied flag
 * switches the copy control to a confirmation look and clears itself after 1.5 seconds.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.ProfileCatalog

import kotlinx.coroutines.delay

/** Profil: jméno, ID, ikona a barva avatara. */
@Composable
fun ProfileScreen(app: AppState, onClose: () -> Unit) {
    // čtení rev kvůli odběru změn stavu
    @Suppress("UNUSED_EXPRESSION") app.rev
    // Keyed on Unit, so the screen event is sent once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { Analytics.screen("profile") }
    // remember reads app.playerName only on first composition, so a name changed elsewhere while
    // this screen stays open will not show up in the field.
    var nameText by remember { mutableStateOf(app.playerName) }
    // Drives the icon, tint and label of the copy control; the effect below resets it.
    var copied by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Back navigation calls this before onClose, so the current text is saved before the screen
    // goes away.
    fun saveName() { app.saveProfileName(nameText) }
    // Accent of the current world; tints the background glow, the field icons, the text cursor and
    // the idle copy control.
    val theme = hex(app.world.accent)
    val avatarColor = hex(ProfileCatalog.color(app.profileColorIndex))

    // Restarts whenever copied changes. When it turns true, the effect waits 1500 ms and sets it
    // back to false, which relaunches the effect with nothing to do. Tapping copy again while it
    // is still true keeps the same key, so the timer is not extended.
    LaunchedEffect(copied) {
        if (copied) { delay(1500); copied = false }
    }

    // NeonBackground is the first child, so it is drawn beneath the scrolling column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NeonBackground(BgDeep, theme)
        // The system-bar insets come before verticalScroll, so they stay fixed. The 22.dp padding
        // comes after it, so it scrolls with the content.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The trailing weighted Spacer takes the leftover width, keeping the back button and
            // title packed at the start.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Saves the name before calling onClose so the last edit is stored even if the
                // caller drops this screen right away.
                CircleIconButton(Icons.Filled.ChevronLeft) { saveName(); onClose() }
                Text(tr("profile.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
            }

            // Náhled avatara
            Box(
                Modifier.size(96.dp).align(Alignment.CenterHorizontally).neonShadow(avatarColor.copy(alpha = 0.5f), 10.dp, 48.dp)
                    .background(avatarColor.copy(alpha = 0.22f), CircleShape)
                    .border(2.5.dp, avatarColor.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(ProfileCatalog.icon(app.profileIconIndex), fontSize = 42.sp) }

            // Jméno
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().glass(16.dp).padding(14.dp)) {
                // Width and size are chained, so the first constraint sets the width and the icon
                // column lines up with the ID row below.
                Icon(Icons.Filled.Person, null, tint = theme, modifier = Modifier.width(28.dp).size(18.dp))
                // onValueChange keeps only the first 16 chars (UTF-16 units), so pasting 20
                // characters leaves 16 in the field and in the saved name. It saves on every
                // change, not only on close.
                BasicTextField(
                    value = nameText,
                    onValueChange = { v -> nameText = v.take(16); app.saveProfileName(nameText) },
                    modifier = Modifier.weight(1f),
                    textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Rounded),
                    singleLine = true,
                    cursorBrush = SolidColor(theme),
                    decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder shows only while the text is empty. It is drawn before
                        // inner(), so the cursor renders on top of it.
                        if (nameText.isEmpty()) Text(tr("profile.namePlaceholder"), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.4f))
                        inner()
                    } },
                )
            }

            // ID + kopírovat
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().glass(16.dp).padding(14.dp)) {
                Icon(Icons.Filled.Tag, null, tint = theme, modifier = Modifier.width(28.dp).size(18.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(tr("profile.id"), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.5f))
                    Text(app.userID, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                }
                // Copies userID to the clipboard as plain text and sets copied, which starts the
                // 1.5-second reset.
                Row(
                    Modifier.pressable { clipboard.setText(AnnotatedString(app.userID)); copied = true },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Uses a fixed confirmation color while copied and the theme tint otherwise.
                    // The label key switches in step with it.
                    Icon(if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy, null,
                        tint = if (copied) hex(0x36E07A) else theme, modifier = Modifier.size(13.dp))
                    Text(tr(if (copied) "profile.copied" else "profile.copy"), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                        color = if (copied) hex(0x36E07A) else theme)
                }
            }

            // Výběr ikony
            Text(tr("profile.icon"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.6f))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lays the catalog out in rows of five. row * 5 + col rebuilds the flat index that
                // setProfileIcon and the selection check use; for example, row 2, col 3 gives 13.
                ProfileCatalog.icons.chunked(5).forEachIndexed { row, items ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        items.forEachIndexed { col, emoji ->
                            val i = row * 5 + col
                            // Selected when the cell's index matches the saved one. It gets a
                            // brighter fill and a ring in the current avatar color, so the ring
                            // changes when the color changes.
                            val sel = i == app.profileIconIndex
                            Box(
                                Modifier.weight(1f).aspectRatio(1f)
                                    .pressable { app.setProfileIcon(i) }
                                    .background(Color.White.copy(alpha = if (sel) 0.14f else 0.05f), CircleShape)
                                    .then(if (sel) Modifier.border(2.5.dp, avatarColor, CircleShape) else Modifier),
                                contentAlignment = Alignment.Center,
                            ) { Text(emoji, fontSize = 20.sp) }
                        }
                        // Pads a short last row with weighted spacers so its cells keep the width
                        // of full rows; with 12 icons, the last row holds 2 cells and 3 spacers.
                        repeat(5 - items.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            // Výběr barvy avatara
            Text(tr("profile.color"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color.White.copy(alpha = 0.6f))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Same five-per-row layout and index rule as the icon grid, applied to the color
                // list.
                ProfileCatalog.colors.chunked(5).forEachIndexed { row, items ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        items.forEachIndexed { col, hexColor ->
                            val i = row * 5 + col
                            val sel = i == app.profileColorIndex
                            Box(
                                Modifier.weight(1f).aspectRatio(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Only this fixed 44.dp circle is pressable, centered in the
                                // square cell. Taps in the cell's corners select nothing.
                                Box(
                                    Modifier.size(44.dp).pressable { app.setProfileColor(i) }
                                        .background(hex(hexColor), CircleShape)
                                        .then(if (sel) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                                )
                            }
                        }
                        // Same short-row padding as the icon grid, so color swatches stay aligned
                        // across rows.
                        repeat(5 - items.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
