/*
 * Defines the game's shared look: palette colors, a bundled rounded font family, color helpers
 * derived from a World's accent and ring colors, a map from SF Symbol-style names to Material
 * icons, and a set of reusable Compose pieces. Three modifiers, pressable, glass and neonShadow,
 * are the base layers. Buttons, pills, tiles, the modal card and the upgrade row stack these in a
 * fixed order, so anything chained after pressable scales with the press, and a neonShadow glow
 * sits under the background painted after it. RounDeadTheme supplies the default text style that
 * every Text here inherits unless it overrides a property. runInfinite lets a suspending frame
 * loop defer to an InfiniteAnimationPolicy when the coroutine context carries one.
 */
package com.lanleria.roundead.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BlurCircular
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Brightness1
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flare
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.SlowMotionVideo
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint as ComposePaint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanleria.roundead.R
import com.lanleria.roundead.core.tr
import com.lanleria.roundead.model.BoostStat
import com.lanleria.roundead.model.World
import kotlinx.coroutines.currentCoroutineContext

// MARK: - Palette

val BgBase = Color(0xFF0A0814)
/**
 * Literal palette entries are written as full 0xAARRGGBB values with alpha FF, while the entries
 * built through hex have their alpha forced to opaque.
 */
val BgDeep = Color(0xFF05030C)
/**
 * This Color shares its name with Icons.Filled.Diamond, but the icon is always reached through the
 * Icons.Filled qualifier, so the two do not clash in this file.
 */
val Diamond = hex(0x4DD0FF)     // currency accents (independent of world)
val KeyGold = hex(0xFFC93C)
val Accent = hex(0x39FF88)      // default accent
/**
 * Surface color behind ModalCard content.
 */
val CardBg = hex(0x16121F)      // dark card surface

// Currency glyphs.
val DiamondIcon = Icons.Filled.Diamond
/**
 * Both glyphs are plain ImageVectors, so they can be passed straight to CurrencyPill or IconTile.
 */
val KeyIcon = Icons.Filled.VpnKey

// Bundled Nunito faces in res/font/ (medium/bold/extrabold/black). FontWeight drives the face picked.
val Rounded = FontFamily(
    Font(R.font.nunito_medium, FontWeight.Medium),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    Font(R.font.nunito_black, FontWeight.Black),
)

/** 0xRRGGBB to an opaque Compose Color (any alpha bits in [v] are ignored). */
fun hex(v: Long): Color = Color((v and 0xFFFFFFL) or 0xFF000000L)

// MARK: - Color helpers

/** Linear blend of two colors; the result is opaque. */
fun Color.mix(other: Color, t: Float): Color {
    // t is clamped first, so out-of-range input saturates: t = 1.5 returns other exactly and t =
    // -1 returns this.
    val f = t.coerceIn(0f, 1f)
    // Each channel moves by f of the gap between the two colors. For example, red 0.2 toward 0.6
    // at f = 0.25 gives 0.2 + 0.4 × 0.25 = 0.3. Both inputs' alpha is discarded.
    return Color(
        red = this.red + (other.red - this.red) * f,
        green = this.green + (other.green - this.green) * f,
        blue = this.blue + (other.blue - this.blue) * f,
        alpha = 1f,
    )
}

/** World secondary accent = ring color at index 2. */
fun worldSecondary(world: World): Color = hex(world.ringHex(2))

/** Accent gradient: world accent -> secondary accent. */
fun worldGradient(world: World): Brush =
    Brush.linearGradient(listOf(hex(world.accent), worldSecondary(world)))

/** Deep bg lifted a touch toward the world accent. */
fun worldMapColor(world: World): Color =
    hex(world.bgDeep).mix(hex(world.accent), 0.05f)

/**
 * SF Symbol name -> closest Material icon. Unmapped names fall back to a plain
 * circle so they never render blank.
 */
fun sfIcon(name: String): ImageVector = when (name) {
    "bird.fill" -> Icons.Filled.LocalFireDepartment
    "speedometer" -> Icons.Filled.Speed
    "tortoise.fill" -> Icons.Filled.SlowMotionVideo
    "lock.fill" -> Icons.Filled.Lock
    "arrow.triangle.branch" -> Icons.AutoMirrored.Filled.CallSplit
    "dollarsign.circle.fill" -> Icons.Filled.MonetizationOn
    "questionmark.circle.fill" -> Icons.AutoMirrored.Filled.Help
    "circle.grid.2x1.fill" -> Icons.Filled.Apps
    "heart.circle.fill" -> Icons.Filled.Favorite
    "bolt.fill" -> Icons.Filled.Bolt
    "snowflake" -> Icons.Filled.AcUnit
    "burst" -> Icons.Filled.Flare
    "scope" -> Icons.Filled.CenterFocusStrong
    "infinity" -> Icons.Filled.AllInclusive
    "hammer.fill" -> Icons.Filled.Gavel
    "burst.fill" -> Icons.Filled.Flare
    "key.fill" -> Icons.Filled.VpnKey
    "gift.fill" -> Icons.Filled.CardGiftcard
    "circles.hexagonpath.fill" -> Icons.Filled.BlurCircular
    "diamond.fill" -> Icons.Filled.Diamond
    "shippingbox.fill" -> Icons.Filled.Inventory2
    "play.rectangle.fill" -> Icons.Filled.SmartDisplay
    "flame.fill" -> Icons.Filled.Whatshot
    "checkmark.seal.fill" -> Icons.Filled.Verified
    "sparkles" -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Brightness1
}

/** The boost's icon name rendered as an ImageVector. */
val BoostStat.vector: ImageVector
    get() = sfIcon(icon)

// MARK: - Theme

/** Wrap a screen in the game's rounded, white, medium-weight default text style. */
@Composable
fun RounDeadTheme(content: @Composable () -> Unit) {
    // MaterialTheme runs with its default scheme and typography. The provider is nested inside it,
    // so this style, not the theme's own text style, is what LocalTextStyle yields to content.
    MaterialTheme {
        // `provides` replaces the inherited style as a whole rather than merging into it.
        // Properties not set here, such as font size, stay unspecified unless a Text sets them, as
        // the composables below do.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(
                fontFamily = Rounded,
                fontWeight = FontWeight.Medium,
                color = Color.White,
            ),
        ) {
            // Every screen composed here sees Rounded, Medium weight and white as its text
            // defaults.
            content()
        }
    }
}

/**
 * Shared tactile press feedback: a subtle scale + alpha dip while pressed,
 * then the real onClick. No ripple indication.
 */
@Composable
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembered per call site so the press state survives recomposition. The same source is
    // handed to clickable below, so its press events are what drive `pressed`.
    val interaction = remember { MutableInteractionSource() }
    // True from the moment a press starts until it is released or cancelled.
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio of 0.6 is underdamped, so on release the scale overshoots 1 slightly before
    // settling, giving a small bounce.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.6f),
        label = "press",
    )
    // The layer wraps everything chained after this modifier. Callers place pressable before their
    // background, border and glow so all of them shrink together.
    return this
        .graphicsLayer {
            // `scale` is read inside the layer block, so animation frames update the layer instead
            // of recomposing the caller.
            scaleX = scale
            scaleY = scale
            // Alpha is not animated: it snaps between 0.92 and 1 while scale springs.
            alpha = if (pressed) 0.92f else 1f
        }
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * Glass surface: a faint translucent fill + a tinted edge stroke.
 */
fun Modifier.glass(corner: Dp = 18.dp, strokeTint: Color = Color.White, fillOpacity: Float = 1f): Modifier {
    // One shape serves both the fill and the border, so their outlines coincide.
    val shape = RoundedCornerShape(corner)
    // The fill alpha is fillOpacity × 0.06 (0.7 gives 0.042), but the edge stays at 0.40 alpha
    // whatever fillOpacity is. The border comes after the background, so it paints over the fill.
    return this
        .background(strokeTint.copy(alpha = fillOpacity * 0.06f), shape)
        .border(1.5.dp, strokeTint.copy(alpha = 0.40f), shape)
}

/**
 * Neon glow ring behind the content: a hollow rounded stroke painted with a
 * blur mask filter, so it glows even around a transparent fill.
 */
fun Modifier.neonShadow(tint: Color, elevation: Dp, corner: Dp): Modifier = this.drawBehind {
    // Elevation sets both the blur radius and, at 0.9×, the stroke width. At density 3, 10.dp
    // gives a 30 px blur and a 27 px stroke.
    val blurPx = elevation.toPx()
    // BlurMaskFilter does not accept a zero or negative radius, and a near-transparent tint would
    // draw nothing visible, so both cases skip the work.
    if (blurPx <= 0f || tint.alpha <= 0.001f) return@drawBehind

    // A framework Paint is used because the mask filter is set on android.graphics.Paint. A fresh
    // paint is built on every draw pass.
    val glow = ComposePaint().asFrameworkPaint().apply {
        isAntiAlias = true
        // STROKE leaves the interior unpainted, so a translucent fill drawn over it is not tinted
        // by the glow.
        style = Paint.Style.STROKE
        strokeWidth = blurPx * 0.9f
        color = tint.toArgb()
        maskFilter = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
    }
    // The rectangle matches the node bounds exactly. The stroke straddles the edge, so half of it,
    // plus the blur, spills outside the element, and nothing in this modifier clips that spill.
    // The same corner value is used for both the x and y radii.
    drawContext.canvas.nativeCanvas.drawRoundRect(
        0f, 0f, size.width, size.height,
        corner.toPx(), corner.toPx(), glow,
    )
}

// MARK: - Reusable HUD pieces

@Composable
fun NeonBackground(color: Color, glow: Color, modifier: Modifier = Modifier) {
    // The solid color is painted first, then the bloom on top, centred on the box. The 460.dp
    // radius is fixed, so how much of the fade from 0.18 alpha to transparent is visible depends
    // on the screen size. The Box has no children.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color)
            .drawBehind {
                // Base fill + a faint radial glow bloom.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.18f), Color.Transparent),
                        center = center,
                        radius = 460.dp.toPx(),
                    ),
                )
            },
    )
}

/** Glass currency pill: tinted icon badge + text (tappable when onClick is set). */
@Composable
fun CurrencyPill(icon: ImageVector, text: String, color: Color, onClick: (() -> Unit)? = null) {
    // Without onClick the pill gets no clickable at all, so it neither takes taps nor shows press
    // feedback.
    val tap = if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier
    // glass follows the tap modifier so the whole pill scales on press. The start padding is
    // smaller than the end padding because the round badge sits at the start.
    Row(
        modifier = tap
            .glass(corner = 16.dp, strokeTint = color)
            .padding(start = 6.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A 10.dp corner on a 20.dp box makes the glow a circle that matches the CircleShape fill
        // painted over it.
        Box(
            modifier = Modifier
                .size(20.dp)
                .neonShadow(color.copy(alpha = 0.7f), elevation = 3.dp, corner = 10.dp)
                .background(color.copy(alpha = 0.9f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A dark, slightly translucent glyph reads against the bright badge whatever the
            // currency color is.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.Black.copy(alpha = 0.8f),
            )
        }
        // A single line keeps the pill at a fixed height when the text changes.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/** A centred card edged and glowing in [color] over a dim backdrop; the backdrop swallows taps or
 *  runs [onBackdrop], and taps on the card itself stop at the card. The frame of the game's modal
 *  cards; [maxWidth] and the side [inset] let a wider card (the streak week) use it too. */
@Composable
fun ModalCard(
    color: Color,
    maxWidth: Dp = 320.dp,
    inset: Dp = 28.dp,
    onBackdrop: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The backdrop's clickable has no indication and covers the whole screen, so every tap outside
    // the card is consumed. With the default empty onBackdrop, those taps do nothing.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBackdrop),
        contentAlignment = Alignment.Center,
    ) {
        // The inset padding comes first, so it lies outside the glow, fill and border, and widthIn
        // then caps the card itself. The empty clickable consumes taps on the card so they never
        // reach the backdrop's onBackdrop. The final 22.dp padding sits inside the border.
        Column(
            Modifier.padding(horizontal = inset).widthIn(max = maxWidth)
                .neonShadow(color.copy(alpha = 0.45f), 10.dp, 22.dp)
                .background(CardBg, RoundedCornerShape(22.dp))
                .border(1.5.dp, color.copy(alpha = 0.55f), RoundedCornerShape(22.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** Full-width action button. Dimmed when disabled, outlined when not prominent. */
@Composable
fun PrimaryButton(
    title: String,
    color: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    prominent: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled wins for the foreground. Otherwise a prominent button has black text on its color,
    // and an outlined button has text in the color itself.
    val fg = if (!enabled) Color.White.copy(alpha = 0.4f)
    else if (prominent) Color.Black else color
    // The background checks prominence before enabled, unlike the foreground. A disabled outlined
    // button keeps the 0.04 fill, while a disabled prominent button gets 0.06.
    val bg = when {
        !prominent -> Color.White.copy(alpha = 0.04f)
        !enabled -> Color.White.copy(alpha = 0.06f)
        else -> color
    }
    // The same shape is shared by the background and the outline border.
    val shape = RoundedCornerShape(16.dp)
    // pressable comes first so the glow, fill and border all scale on press. The glow appears only
    // when the button is enabled and prominent. The border appears only on outlined buttons, in
    // full color even when disabled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, onClick = onClick)
            .then(if (enabled && prominent) Modifier.neonShadow(color.copy(alpha = 0.6f), 10.dp, 16.dp) else Modifier)
            .background(bg, shape)
            .then(if (!prominent) Modifier.border(1.5.dp, color, shape) else Modifier)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer exists only with an icon, so a title-only button stays exactly centred.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(9.dp))
        }
        Text(
            title,
            color = fg,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
    }
}

/** Circular icon button on a faint white disc. */
@Composable
fun CircleIconButton(icon: ImageVector, tint: Color = Color.White, onClick: () -> Unit) {
    // pressable precedes the background, so the 44.dp disc shrinks along with the icon.
    Box(
        modifier = Modifier
            .size(44.dp)
            .pressable(onClick = onClick)
            .background(Color.White.copy(alpha = 0.08f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 20.dp inside a 44.dp disc, leaving 12.dp of margin on each side.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
    }
}

/** Rounded gradient tile with a glow and a glyph tinted dark so it pops on the color. */
@Composable
fun IconTile(
    icon: ImageVector,
    color: Color,
    size: Dp = 46.dp,
    corner: Dp = 13.dp,
    iconSize: Dp = 22.dp,
) {
    // The glow uses the tile's own corner, so it follows the tile outline. The gradient fades from
    // 0.9 to 0.45 alpha along Brush.linearGradient's default direction, top-left to bottom-right.
    Box(
        modifier = Modifier
            .size(size)
            .neonShadow(color.copy(alpha = 0.5f), 6.dp, corner)
            .background(
                Brush.linearGradient(listOf(color.copy(alpha = 0.9f), color.copy(alpha = 0.45f))),
                RoundedCornerShape(corner),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is near-black rather than tinted, so it stays readable on any tile color.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color.Black.copy(alpha = 0.85f),
        )
    }
}

/** 3-star rating: the first [count] stars are filled. */
@Composable
fun StarRow(count: Int, size: Dp = 18.dp, color: Color = hex(0xFFD23F)) {
    // Spacing scales with the star size: 18.dp stars are 4.5.dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(size * 0.25f), verticalAlignment = Alignment.Top) {
        // Exactly three stars are always drawn. A count of 0 or less leaves all of them empty, a
        // count of 3 or more fills all of them, and filled stars always come first.
        for (i in 0 until 3) {
            val filled = i < count
            Icon(
                imageVector = if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
                tint = if (filled) color else Color.White.copy(alpha = 0.22f),
                modifier = Modifier.size(size),
            )
        }
    }
}

/** 3 nested ring arcs in the world's ring colors + a center dot. */
@Composable
fun WorldEmblem(world: World, diameter: Dp = 64.dp) {
    // minDimension is used so the rings stay circular and fit inside a canvas that is not square.
    Canvas(modifier = Modifier.size(diameter)) {
        val full = size.minDimension
        for (i in 0 until 3) {
            // Ring diameters are 0.45, 0.72 and 0.99 of full. At 64.dp that is 28.8, 46.08 and
            // 63.36 dp.
            val diam = full * (0.45f + 0.27f * i)
            // Ring colors come from World.ringHex for indices 0, 1 and 2, innermost first.
            val color = hex(world.ringHex(i))
            // Each arc sweeps 288°, leaving a 72° gap. Starts of 36°, 86° and 136° put the three
            // gaps at different angles.
            drawArc(
                color = color,
                startAngle = 36f + 50f * i,   // stagger each ring's gap
                sweepAngle = 288f,
                useCenter = false,
                topLeft = Offset((size.width - diam) / 2f, (size.height - diam) / 2f),
                size = Size(diam, diam),
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // The dot radius is 5% of the smaller side: 3.2.dp at 64.dp.
        drawCircle(Color.White, radius = full * 0.05f, center = center)
    }
}

/** Rounded track bar filled by [progress] in the given color. */
@Composable
fun TrackBar(
    progress: Float,
    color: Color,
    track: Color,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
) {
    // The clip precedes the background, so the fill child is also cut to the pill shape.
    // RoundedCornerShape(50) is a percentage, which fully rounds both ends.
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(track),
        contentAlignment = Alignment.TopStart,
    ) {
        // Progress is clamped to 0..1. For example, 0.25 fills a quarter of the width, 0 or less
        // leaves no fill, and values above 1 fill the whole track.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(color, RoundedCornerShape(50)),
        )
    }
}

/** The menu logo: bold glowing title + caption. */
@Composable
fun LogoView(color: Color, subtitle: String = "thread the gaps · beat the track") {
    // The title and caption sit 2.dp apart, centred on each other.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Soft colored glow via the text shadow.
        val glow = Shadow(color = color.copy(alpha = 0.8f), offset = Offset.Zero, blurRadius = 16f)
        // Copying LocalTextStyle keeps the Rounded family from RounDeadTheme. The shadow has zero
        // offset, so it spreads evenly around the glyphs, and its blurRadius is in pixels rather
        // than dp.
        Text(
            "ROUNDEAD",
            style = LocalTextStyle.current.copy(
                color = color,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp,
                shadow = glow,
            ),
        )
        // The caption is at half white, so it reads below the colored title.
        Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    }
}

/** Pulsing dot: scale and alpha loop back and forth. */
@Composable
fun PulsingDot(color: Color) {
    // The transition is remembered and loops for as long as the dot stays in composition.
    val inf = rememberInfiniteTransition(label = "dot")
    // With Reverse, t rises from 0 to 1 over 700 ms and then falls back, giving a full 1.4 s
    // cycle.
    val t by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(700, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "t",
    )
    // Scaling happens in the layer, so the 11.dp layout size stays fixed while the fill and border
    // grow and shrink with it.
    Box(
        modifier = Modifier
            .size(11.dp)
            .graphicsLayer {
                // Scale runs from 0.8 to 1.3; at t = 0.5 it is 1.05.
                scaleX = 0.8f + 0.5f * t
                scaleY = 0.8f + 0.5f * t
                // Alpha runs from 0.5 at t = 0 to fully opaque at t = 1.
                alpha = 0.5f + 0.5f * t
            }
            .background(color, CircleShape)
            .border(1.dp, Color.Black.copy(alpha = 0.4f), CircleShape),
    )
}

// MARK: - Upgrade row: icon + label + cost pill. With a current value it shows
// the value now and the next level's value; MAX levels show the value and no
// next-step arrow.

@Composable
fun UpgradeRow(
    icon: ImageVector,
    name: String,
    detail: String,          // gain text: whole (if currentValue == "") or the next-step gain
    level: Int,
    maxLevel: Int,
    costText: String,
    affordable: Boolean,
    color: Color,
    currentValue: String = "",   // progression line; when non-empty, detail is the next step
    nextValue: String = "",
    onClick: () -> Unit,
) {
    // A maxLevel of 0 means there is no cap. For example, level 5 with maxLevel 5 is maxed, while
    // level 7 with maxLevel 0 is not.
    val maxed = maxLevel != 0 && level >= maxLevel
    // The row reacts to taps only when it is affordable and not maxed. In every other case
    // pressable is disabled, so it neither scales nor calls onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(enabled = !maxed && affordable, onClick = onClick)
            .glass(corner = 16.dp, strokeTint = Color.White, fillOpacity = 0.7f)
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile uses the same sizes as IconTile's defaults, passed explicitly.
        IconTile(icon = icon, color = color, size = 46.dp, corner = 13.dp, iconSize = 22.dp)
        // weight(1f) takes the leftover width, so the cost pill keeps its natural size at the end
        // of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                // The level badge text comes from tr with the level as its argument.
                Text(
                    tr("upgrade.lvl", level),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
            // Without a current value, detail is the only description line.
            if (currentValue.isEmpty()) {
                Text(detail, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The current value is always shown in this branch, even when the row is
                    // maxed.
                    Text(
                        currentValue,
                        color = color.copy(alpha = 0.95f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The arrow and next value need both a non-maxed row and a non-empty
                    // nextValue. A maxed row shows only its current value.
                    if (!maxed && nextValue.isNotEmpty()) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.4f),
                            modifier = Modifier.size(9.dp),
                        )
                        // The next value uses the fixed Accent green, not the row's color.
                        Text(
                            nextValue,
                            color = Accent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // Here detail is the gain from the next step, so it is dropped once the row is
                // maxed.
                if (!maxed) Text("↑ $detail", color = Color.White.copy(alpha = 0.4f), fontSize = 9.5f.sp)
            }
        }
        // A maxed row shows tr("max") in place of the cost. Black text on the colored, glowing
        // pill appears only when the row is affordable and not maxed; otherwise the pill is a dim
        // grey with faded text.
        Text(
            if (maxed) tr("max") else costText,
            color = if (maxed || !affordable) Color.White.copy(alpha = 0.5f) else Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier
                .then(
                    if (affordable && !maxed) Modifier.neonShadow(color.copy(alpha = 0.5f), 5.dp, 12.dp) else Modifier,
                )
                .background(if (!maxed && affordable) color else Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                .padding(horizontal = 13.dp, vertical = 10.dp),
        )
    }
}

// MARK: - Smaller controls

@Composable
fun PillButton(text: String, color: Color, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = true, onClick: () -> Unit) {
    // Unlike the other controls, this one uses a plain clickable, so it gets the theme's default
    // indication and no press scaling. When selected, the border is still drawn but at zero alpha.
    // enabled = false only stops taps and leaves the look unchanged.
    Box(
        modifier = modifier
            .background(if (selected) color else Color.Transparent, RoundedCornerShape(50))
            .border(1.5.dp, color.copy(alpha = if (selected) 0f else 0.7f), RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Black text sits on the filled pill; white text sits on the transparent, outlined one.
        Text(text, color = if (selected) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * A CurrencyPill without onClick, so it is display-only and takes no taps.
 */
@Composable
fun CurrencyChip(icon: ImageVector, value: String, color: Color) {
    CurrencyPill(icon = icon, text = value, color = color)
}

/**
 * A bare chevron with no background; the 40.dp box is the tap and press target.
 */
@Composable
fun BackChevron(onClick: () -> Unit) {
    // pressable on the box scales the chevron and gives the whole 40.dp area as the hit target.
    Box(modifier = Modifier.size(40.dp).pressable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.ChevronLeft, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
    }
}

/**
 * Here onClick comes before color, unlike CircleIconButton, so positional calls differ between the
 * two.
 */
@Composable
fun RoundIconButton(icon: ImageVector, onClick: () -> Unit, color: Color = Color.White) {
    // Only forwards its arguments; the disc and size come from CircleIconButton.
    CircleIconButton(icon = icon, tint = color, onClick = onClick)
}

/** Runs a frame loop that never ends. Under an [InfiniteAnimationPolicy] (UI tests install one,
 *  so they can go idle) it runs as an infinite operation, as infinite transitions do. */
suspend fun runInfinite(loop: suspend () -> Unit) {
    // The element is looked up by InfiniteAnimationPolicy's key in the calling coroutine's
    // context, so the result depends on where the caller launched the loop.
    val policy = currentCoroutineContext()[InfiniteAnimationPolicy]
    // Without a policy, loop runs directly and returns only when it finishes or is cancelled. With
    // a policy, the loop is handed to onInfiniteOperation, which decides how it runs.
    if (policy == null) loop() else policy.onInfiniteOperation(loop)
}
