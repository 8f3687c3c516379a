package com.lanleria.roundead.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.AppState
import com.lanleria.roundead.core.tr
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/** Dims the whole screen except a clear [hole] (spotlight), by clearing it out of an offscreen layer. */
@Composable
fun SpotlightDim(hole: Rect, holeCorner: Float, dimAlpha: Float = 0.80f, bannerHole: Rect? = null,
                 bannerCorner: Float = 14f) {
    Canvas(Modifier.fillMaxSize()) {
        val canvas = drawContext.canvas
        // The dim and the holes are drawn into an offscreen layer so that BlendMode.Clear erases
        // only the dim. Without the layer, Clear would also erase whatever is already drawn
        // beneath this canvas.
        canvas.saveLayer(Rect(0f, 0f, size.width, size.height), Paint())
        drawRect(Color.Black.copy(alpha = dimAlpha))
        drawRoundRect(
            color = Color.Black,
            topLeft = hole.topLeft, size = hole.size,
            cornerRadius = CornerRadius(holeCorner, holeCorner),
            blendMode = BlendMode.Clear)
        if (bannerHole != null) {
            // Clear a second hole for the banner.
            drawRoundRect(
                color = Color.Black,
                topLeft = bannerHole.topLeft, size = bannerHole.size,
                cornerRadius = CornerRadius(bannerCorner, bannerCorner),
                blendMode = BlendMode.Clear)
        }
        // Composites the layer, now with transparent holes, back over the content.
        canvas.restore()
    }
}

// MARK: - First tutorial (guided coach)

/** Step-by-step coach over the board: each step spotlights an area, shows a caption card and
 *  advances on its button; the last step spotlights the gap reported by [AppState.gapHintX]
 *  and [AppState.gapHintY] and finishes with [onDone]. */
@Composable
fun InGameCoach(app: AppState, onDone: () -> Unit) {
    // The step index runs from 0 to 3 through the list below.
    var stepIndex by remember { mutableStateOf(0) }
    // Gap position reported by the engine, or null while it has none.
    var gapHint by remember { mutableStateOf<Offset?>(null) }
    val accent = hex(app.world.accent)
    val density = LocalDensity.current.density
    LaunchedEffect(stepIndex) {
        // Poll the gap hint while the last step is shown.
        while (stepIndex == 3) {
            val x = app.gapHintX
            val y = app.gapHintY
            // A NaN in either coordinate means there is no gap yet. The step then falls back to
            // its static area.
            gapHint = if (!x.isNaN() && !y.isNaN()) Offset(x, y) else null
            delay(50)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wF = constraints.maxWidth.toFloat()
        val hF = constraints.maxHeight.toFloat()
        val cx = wF / 2; val cy = hF / 2
        // Ring geometry centered on the screen.
        val R = (min(wF, hF) * 0.5f) - 24f * density
        val ringTop = cy - R
        val cardTop = ringTop - 34f * density
        val lobbyRing = Rect(cx - R, ringTop, cx + R, cy + R)
        val steps = listOf(
            CoachStep(lobbyRing, R, tr("tut.s1"), 0.82f),
            CoachStep(Rect(cx - 105f * density, cardTop - 60f * density,
                cx + 105f * density, cardTop + 24f * density),
                18f * density, tr("tut.s2"), 0.60f),
            CoachStep(Rect(10f * density, hF - 224f * density,
                wF - 10f * density, hF - 12f * density),
                22f * density, tr("tut.s3"), 0.30f),
            CoachStep(lobbyRing, R, tr("tut.s4"), 0.82f),
        )
        // stepIndex only increases on non-final steps, so it stays at or below 3. The clamp keeps
        // the lookup in range anyway.
        val idx = stepIndex.coerceAtMost(steps.lastIndex)
        val step = steps[idx]
        // Index 3 is the last step. If steps are added or reordered, this check and the polling
        // loop above must change with it.
        val isGapStep = idx == 3
        // During the gap step, spotlight the reported gap instead of the step's static area.
        val gap = if (isGapStep) gapHint else null
        val hole = when {
            gap != null -> {
                // A 120 dp square around the gap. With a 60 dp corner it draws as a circle.
                Rect(gap.x - 60f * density, gap.y - 60f * density,
                    gap.x + 60f * density, gap.y + 60f * density)
            }
            else -> step.hole
        }
        val corner = if (gap != null) 60f * density else step.corner
        // Swallow every tap behind the coach; only the step's button advances it.
        val noInput = remember { MutableInteractionSource() }
        // This is drawn first, so it sits below the card and label. Those stay clickable, while
        // taps anywhere else, including inside the spotlight, do nothing.
        Box(Modifier.fillMaxSize().clickable(
            interactionSource = noInput, indication = null
        ) { })
        // Spotlight the area the step teaches.
        SpotlightDim(hole = hole, holeCorner = corner)
        if (gap != null) {
            // Label the gap with an arrow pointing down at it.
            val labelY = max(46f * density, gap.y - 86f * density)
            Column(
                Modifier.align(BiasAlignment(gap.x / wF * 2f - 1f, labelY / hF * 2f - 1f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(tr("tut.gapHere"), fontSize = 13.sp, color = hex(0xFFD24D),
                    fontWeight = FontWeight.ExtraBold)
                Icon(Icons.Filled.KeyboardArrowDown, null,
                    tint = hex(0xFFD24D), modifier = Modifier.size(18.dp))
            }
        }
        // Caption card, placed vertically by the step's card fraction.
        val cardBias = BiasAlignment(0f, step.cardYFrac * 2f - 1f)
        Column(
            Modifier.align(cardBias).padding(horizontal = 20.dp).widthIn(max = 320.dp)
                .background(CardBg, RoundedCornerShape(20.dp))
                .border(1.5.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(step.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, lineHeight = 22.sp)
            PrimaryButton(
                if (isGapStep) tr("tut.start") else tr("tut.next"),
                accent,
                icon = if (isGapStep) Icons.Filled.PlayArrow
                    else Icons.AutoMirrored.Filled.ArrowForward
            ) { if (isGapStep) onDone() else stepIndex++ }
        }
    }
}

/** Captures this node's bounds in root coordinates. */
fun Modifier.captureBounds(set: (Rect) -> Unit): Modifier = this.onGloballyPositioned { coords ->
    val p = coords.positionInRoot()
    set(Rect(p.x, p.y, p.x + coords.size.width, p.y + coords.size.height))
}

// MARK: - Contextual onboarding bubbles

/** Dimmed scrim with a spotlight hole over [hole] (and an optional one over [banner]). The dim
 *  area around [hole] is covered by blockers that swallow taps, so only the hole stays touchable. */
@Composable
fun OnboardScrim(hole: Rect, banner: Rect? = null) {
    val density = LocalDensity.current.density
    val pad = 6f * density
    // The touchable hole is 6 dp larger than the target on every side.
    val l = hole.left - pad; val t = hole.top - pad
    val r = hole.right + pad; val b = hole.bottom + pad
    val bh = banner?.let { Rect(it.left - pad, it.top - pad, it.right + pad, it.bottom + pad) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wF = constraints.maxWidth.toFloat()
        val hF = constraints.maxHeight.toFloat()
        SpotlightDim(Rect(l, t, r, b), holeCorner = 16f * density, dimAlpha = 0.66f,
            bannerHole = bh, bannerCorner = 14f * density)
        // The top and bottom blockers span the full width. The left and right blockers span only
        // the hole's height, so none of them overlap. Only the padded hole stays uncovered. The
        // banner hole is cleared visually but still blocked.
        Blocker(0f, 0f, wF, t, density)                 // top
        Blocker(0f, b, wF, hF - b, density)             // bottom
        Blocker(0f, t, l, b - t, density)               // left
        Blocker(r, t, wF - r, b - t, density)           // right
    }
}

/** Tap-swallowing box at the given pixel position and size. */
@Composable
private fun Blocker(x: Float, y: Float, w: Float, h: Float, density: Float) {
    // A side is zero or negative when the hole touches or passes a screen edge. No blocker is
    // needed there.
    if (w <= 0f || h <= 0f) return
    val src = remember { MutableInteractionSource() }
    Box(
        Modifier.offset((x / density).dp, (y / density).dp)
            .size((w / density).dp, (h / density).dp)
            .clickable(interactionSource = src, indication = null) { }
    )
}

/** Compact accent-bordered banner with a hand icon and [text]. */
@Composable
fun OnboardBanner(text: String, color: Color) {
    Row(
        Modifier
            .background(CardBg, RoundedCornerShape(14.dp))
            .border(1.5.dp, color.copy(alpha = 0.65f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Filled.PanTool, null,
            tint = color, modifier = Modifier.size(16.dp))
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Pulsing accent ring plus outer glow around a highlighted control; leaves the modifier
 *  unchanged when [on] is false. */
@Composable
fun Modifier.highlightRing(on: Boolean, color: Color, corner: Dp = 16.dp): Modifier {
    // When off, the modifier is returned as-is and no animation is created.
    if (!on) return this
    val pulse = rememberInfiniteTransition("hl").animateFloat(
        0.55f, 1f, infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "hlp"
    ).value
    return this
        .neonShadow(color.copy(alpha = pulse * 0.85f), 4.dp, corner)
        .border(3.dp, color.copy(alpha = pulse), RoundedCornerShape(corner))
}

@Composable
fun TutorialRewardView(app: AppState) {
    // 0 = reward teaser, otherwise the chest is being opened.
    var stage by remember { mutableStateOf(0) }
    // With no pending reward, nothing is shown. The stage state is remembered before this check.
    val reward = app.tutorialReward ?: return
    if (stage == 0) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.86f))
            // Swallows taps so nothing behind the modal reacts.
            .clickable(interactionSource = remember { MutableInteractionSource() },
                indication = null) { },
            contentAlignment = Alignment.Center) {
            Column(Modifier.padding(28.dp).widthIn(max = 320.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Icon(sfIcon("gift.fill"), null, tint = hex(0xFFC93C),
                    modifier = Modifier.size(60.dp))
                Text(tr("tut.reward.title"), fontSize = 22.sp, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center)
                Text(tr("tut.reward.sub"), color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp, textAlign = TextAlign.Center)
                PrimaryButton(tr("tut.reward.open"), hex(0xFFC93C),
                    modifier = Modifier.widthIn(max = 280.dp),
                    icon = sfIcon("shippingbox.fill")) { stage = 1 }
            }
        }
    } else {
        // Once the chest has been opened, the tutorial reward is finished.
        ChestOpenView(app, reward, false) { app.finishTutorialReward() }
    }
}
