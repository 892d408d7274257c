package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.cards.MediaRef
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Defaults to a no-op, so events raised outside CardTheme are dropped.
 */
internal val LocalCardEventHandler = staticCompositionLocalOf<(CardEvent) -> Unit> { {} }

/**
 * An optional image-loading seam: a host supplies a loader that renders a [MediaRef] inside the
 * provided [Modifier]. Null when nothing is provided.
 */
internal val LocalCardImageLoader = staticCompositionLocalOf<(@Composable (MediaRef, Modifier) -> Unit)?> { null }

/**
 * An optional icon-rendering seam: a host maps a card icon reference to a glyph drawn with the given
 * tint and size. Null when nothing is provided.
 */
internal val LocalCardIconRenderer =
    staticCompositionLocalOf<(@Composable (iconRef: String, tint: Color, size: Dp) -> Unit)?> { null }

/**
 * Non-static local, so a new colors bundle recomposes only the readers. The default throws, so
 * reading it outside CardTheme fails fast.
 */
internal val LocalCardColors = compositionLocalOf<CardColors> {
    error("CardColors not provided — wrap content in CardTheme")
}

/**
 * Unlike colors, typography and spacing have working defaults, so they can be read without
 * CardTheme.
 */
internal val LocalCardTypography = staticCompositionLocalOf { cardTypography() }

internal val LocalCardSpacing = staticCompositionLocalOf { CardSpacing() }

/** Builds a card color bundle from the host [WidgetConfig] + the consumer's resolved [accent]/[brand]. */
@Composable
internal fun cardColorsFrom(config: WidgetConfig?, accent: Color, brand: Brush): CardColors = remember(config, accent, brand) {
    // Remembered on config, accent and brand, so a new bundle is built only when one of them
    // changes.
    CardColors(
        text = Color(0xFFFFFFFF),
        textMuted = Color(0xFFFFFFFF).copy(alpha = 0.72f),
        textFaint = Color(0xFFFFFFFF).copy(alpha = 0.48f),
        accent = accent,
        onAccent = if (accent.luminance() > 0.55f) Color(0xFF0B1020) else Color(0xFFFFFFFF),
        success = EmbedColors.AvatarLiveDotConnected,
        warning = EmbedColors.AvatarOrbRingEnd,
        danger = EmbedColors.AvatarLiveDotOffline,
        info = EmbedColors.AvatarOrbRingStart,
        surface = Color(0xFF000000).copy(alpha = 0.55f),
        surfaceBorder = config?.colorPalette?.borderColor?.parseColor() ?: Color(0xFFFFFFFF).copy(alpha = 0.10f),
        innerFill = Color(0xFFFFFFFF).copy(alpha = 0.07f),
        innerBorder = Color(0xFFFFFFFF).copy(alpha = 0.10f),
        skeleton = Color(0xFFFFFFFF).copy(alpha = 0.10f),
        skeletonSheen = Color(0xFFFFFFFF).copy(alpha = 0.22f),
        brand = brand,
    )
}

/**
 * Weights the stored red/green/blue channels with no gamma step, so pure yellow (1, 1, 0) scores
 * 0.886 and gets the dark content color, while pure blue scores 0.114 and gets white.
 */
private fun Color.luminance(): Float = 0.299f * red + 0.587f * green + 0.114f * blue

/** Builds the card typography scale from the given font [family]. */
fun cardTypography(family: FontFamily = FontFamily.SansSerif): CardTypography {
    // Tracking defaults to 0.sp; only the kicker, title and amount styles set their own.
    fun ts(weight: FontWeight, size: TextUnit, line: TextUnit, tracking: TextUnit = 0.sp) = TextStyle(
        fontFamily = family,
        fontWeight = weight,
        fontSize = size,
        lineHeight = line,
        letterSpacing = tracking,
    )
    return CardTypography(
        eyebrow = ts(FontWeight.SemiBold, 11.sp, 14.sp, tracking = 1.2.sp),
        title = ts(FontWeight.SemiBold, 17.sp, 22.sp, tracking = (-0.2).sp),
        heroTitle = ts(FontWeight.Bold, 22.sp, 27.sp, tracking = (-0.5).sp),
        subtitle = ts(FontWeight.Normal, 13.sp, 17.sp),
        body = ts(FontWeight.Normal, 14.sp, 20.sp),
        label = ts(FontWeight.Medium, 12.sp, 16.sp),
        button = ts(FontWeight.SemiBold, 13.sp, 18.sp),
        metric = ts(FontWeight.Bold, 20.sp, 24.sp, tracking = (-0.4).sp),
        price = ts(FontWeight.Bold, 21.sp, 25.sp, tracking = (-0.5).sp),
        value = ts(FontWeight.SemiBold, 13.sp, 17.sp),
        footer = ts(FontWeight.Normal, 11.sp, 15.sp),
    )
}

/**
 * Supplies the card subsystem to [content]: colors derived from [config], [accent] and [brand], the
 * dispatched [onEvent] handler, the [typography] + [spacing] system, an [imageLoader] and an optional
 * [iconRenderer].
 */
@Composable
fun CardTheme(
    config: WidgetConfig?,
    accent: Color,
    brand: Brush,
    onEvent: (CardEvent) -> Unit = {},
    imageLoader: (@Composable (MediaRef, Modifier) -> Unit)? = defaultCardImageLoader(),
    iconRenderer: (@Composable (iconRef: String, tint: Color, size: Dp) -> Unit)? = null,
    typography: CardTypography = remember { cardTypography() },
    spacing: CardSpacing = remember { CardSpacing() },
    content: @Composable () -> Unit,
) {
    // Resolved here so colors stay stable across recompositions while the inputs are unchanged.
    val colors = cardColorsFrom(config, accent, brand)
    // Every local is provided on each call, so a null imageLoader or iconRenderer hides any loader
    // provided further up.
    CompositionLocalProvider(
        LocalCardColors provides colors,
        LocalCardTypography provides typography,
        LocalCardSpacing provides spacing,
        LocalCardEventHandler provides onEvent,
        LocalCardImageLoader provides imageLoader,
        LocalCardIconRenderer provides iconRenderer,
        content = content,
    )
}
