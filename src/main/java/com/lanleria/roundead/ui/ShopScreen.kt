/*
 * The shop: a header with the currency pills over one lazy grid. The grid's first item (full
 * line) is ShopItemContent (daily gift, free currency by ad, the skins title); the skins follow as
 * two-column SkinCards. Every action goes through AppState, so the screen holds no copy of the
 * economy; only each card's preview animation keeps local state.
 */
package com.lanleria.roundead.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.Analytics
import com.lanleria.roundead.core.abbr
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.BallSkin
import com.lanleria.roundead.model.Skins

import kotlin.math.sin

@Composable
fun ShopScreen(app: AppState, onClose: () -> Unit) {
    // Keyed on Unit, so the screen event fires once each time the shop enters composition.
    LaunchedEffect(Unit) { Analytics.screen("shop") }
    app.rev // read so the pills recompose when the app state changes
    val skins: List<Any?> = Skins.all
    // The grid fragments are built once per AppState; they read the state when they draw.
    val header = remember(app) { ShopItemContent(app) }
    val cell = remember(app) { ShopGridItemContent(skins, app) }
    Box(Modifier.fillMaxSize()) {
        NeonBackground(BgDeep, KeyGold)
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // header: back, title, keys and diamonds
            Row(Modifier.padding(horizontal = 22.dp).padding(top = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BackChevron(onClose)
                Text(tr("shop.title"), fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                CurrencyChip(KeyIcon, abbr(app.state.keys), KeyGold)
                CurrencyChip(DiamondIcon, abbr(app.state.diamonds), Diamond)
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 2.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The fixed block spans the whole line, above the skins.
                item(span = { GridItemSpan(maxLineSpan) }) { with(header) { Content() } }
                // One cell per skin, keyed by its id.
                items(skins.size,
                    key = ShopGridKey({ (it as BallSkin).id }, skins),
                    span = ShopGridSpan({ _, _ -> GridItemSpan(1) }, skins),
                    contentType = ShopGridContentType(ShopGridNullContentType, skins)) { i ->
                    with(cell) { ItemContent(i) }
                }
            }
        }
    }
}

/** Small section title above a block of the shop. */
@Composable
fun SectionHeader(text: String) {
    Text(text.uppercase(), color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp,
        fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.padding(top = 8.dp))
}

/** The daily gift: the first claim of the day is free, the later ones (up to dailyMax) by ad. */
@Composable
fun DailyRow(app: AppState) {
    app.rev // read so the counter recomposes after a claim
    val left = app.dailyClaimsLeft
    val free = app.dailyFreeAvailable
    val claim = {
        if (free) app.grantDaily()
        else app.ads.showRewarded(tr("daily.adLabel")) { granted -> if (granted) app.grantDaily() }
    }
    Row(
        Modifier.fillMaxWidth().pressable(enabled = left > 0) { claim() }
            .glass(16.dp, KeyGold, 0.8f).padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconTile(sfIcon("gift.fill"), KeyGold)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(tr("daily.title"), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            Text(tr("daily.reward", app.dailyKeys, app.dailyDiamonds), color = KeyGold, fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold)
            Text(tr("daily.left", left, app.dailyMax), color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
        }
        val label = tr(if (left <= 0) "daily.done" else if (free) "daily.free" else "daily.watch")
        PillButton(label, KeyGold, enabled = left > 0, selected = left > 0) { claim() }
    }
}

/** One free-currency offer: the row or its button starts the rewarded ad through [onClick]. */
@Composable
fun AdRow(title: String, detail: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().pressable(onClick = onClick)
            .glass(16.dp, color, 0.7f).padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconTile(icon, color)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text(detail, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
        }
        PillButton(tr("daily.watch"), color, onClick = onClick)
    }
}

/** A skin with its live preview; the card or its button buys it (diamonds permitting) or equips it
 *  once owned. */
@Composable
fun SkinCard(app: AppState, skin: BallSkin) {
    app.rev // read so ownership and the equipped mark recompose
    val owned = app.state.ownsSkin(skin.id)
    val equipped = app.state.equippedSkin == skin.id
    val canBuy = app.canBuySkin(skin)
    val usable = if (owned) !equipped else canBuy
    val act = { if (owned) app.equipSkin(skin.id) else app.buySkin(skin); Unit }
    val fill = hex(skin.hex)
    val accent = skin.accentHex?.let { hex(it) } ?: fill
    val d = LocalDensity.current.density
    // Preview state: canvas size, ball position, aura clock and the particles, all driven by
    // skinPreviewAnimation and read only while drawing.
    val wh = remember { mutableStateOf(Offset.Zero) }
    val ball = remember { mutableStateOf(Offset.Zero) }
    val auraClock = remember { mutableStateOf(0f) }
    val parts = remember { mutableStateListOf<Spark>() }
    // The animation reads the size once, so it restarts when the canvas is (re)measured.
    LaunchedEffect(skin.id, wh.value) {
        runInfinite { skinPreviewAnimation(wh, skin, parts, fill, accent, d, ball, auraClock) }
    }
    Column(
        Modifier.fillMaxWidth().pressable(enabled = usable, onClick = act)
            .glass(14.dp, if (equipped) accent else Color.White, if (owned) 0.8f else 0.5f)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Canvas(
            Modifier.fillMaxWidth().height(92.dp).clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.3f))
                .onSizeChanged { wh.value = Offset(it.width.toFloat(), it.height.toFloat()) }
        ) {
            for (p in parts) {
                // Each particle fades and shrinks over its life; glowing ones get a soft halo.
                val k = (1f - p.age / p.life).coerceIn(0f, 1f)
                val c = Offset(p.x, p.y)
                if (p.glow) drawCircle(p.color.copy(alpha = p.alpha * k * 0.35f), p.size * (0.6f + k) * 1.8f, c)
                drawCircle(p.color.copy(alpha = p.alpha * k), p.size * (0.4f + 0.6f * k), c)
            }
            val r = 7f * d
            val at = ball.value
            if (skin.glow > 0f) {
                drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.55f), Color.Transparent), at,
                    r + skin.glow * 2f * d), r + skin.glow * 2f * d, at)
            }
            if (skin.aura) {
                // A breathing ring around the ball, paced by the aura clock.
                val pulse = 0.5f + 0.5f * sin(auraClock.value * 4f)
                drawCircle(accent.copy(alpha = 0.35f + 0.4f * pulse), r * (1.7f + 0.35f * pulse), at,
                    style = Stroke(1.5f * d))
            }
            drawCircle(fill, r, at)
            drawCircle(Color.White.copy(alpha = 0.55f), r * 0.35f, at + Offset(-r * 0.3f, -r * 0.3f))
        }
        Text(skin.localizedName, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(skin.trailName, color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, maxLines = 1)
        if (skin.hasAbility) {
            for (line in skin.ability.lines) {
                Text(line, color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        val label = if (equipped) tr("skin.equipped") else if (owned) tr("skin.equip") else "◆ " + abbr(skin.price)
        PillButton(label, if (owned) accent else Diamond, enabled = usable, selected = usable, onClick = act)
    }
}
