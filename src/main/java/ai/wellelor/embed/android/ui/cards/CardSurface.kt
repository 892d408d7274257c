package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.android.ui.theme.EmbedStrings
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.cards.CardData
import ai.wellelor.embed.core.cards.CardVariant
import ai.wellelor.embed.core.cards.MediaRef
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The stock image loader for [CardTheme]: Coil, scaled by the media's fit. */
fun defaultCardImageLoader(): @Composable (MediaRef, Modifier) -> Unit = CardSurfaceSlots.imageLoader

/**
 * Draws [media] through [LocalCardImageLoader] over a solid fill (the media's placeholder color, or
 * the skeleton color), so a missing or unloadable image still leaves a plain shape in its place.
 */
@Composable
internal fun CardImage(media: MediaRef, modifier: Modifier) {
    Box(modifier.background(media.placeholder?.parseColor() ?: LocalCardColors.current.skeleton)) {
        LocalCardImageLoader.current?.invoke(media, Modifier.matchParentSize())
    }
}

/**
 * One card: its surface, the card-level media, the message (error text) and each block; a
 * dismissible card gets a close button that raises [CardEvent.Dismiss].
 */
@Composable
internal fun CardSurface(card: CardData, modifier: Modifier = Modifier) {
    val colors = LocalCardColors.current
    val spacing = LocalCardSpacing.current
    val onEvent = LocalCardEventHandler.current
    val shape = RoundedCornerShape(spacing.cardRadius)
    // Alert and error cards are outlined in their tone; glass, when given, sets the surface opacity.
    val outline = if (card.variant == CardVariant.ALERT || card.variant == CardVariant.ERROR) colors.tone(card.tone) else colors.surfaceBorder
    Box(
        modifier.clip(shape)
            .background(colors.surface.copy(alpha = card.glass?.coerceIn(0f, 1f) ?: colors.surface.alpha))
            .border(1.dp, outline, shape),
    ) {
        Column {
            card.media?.let { CardImage(it, Modifier.fillMaxWidth().aspectRatio(it.aspectRatio)) }
            // A dismissible card keeps its content clear of the close button in the corner.
            val closeRoom = if (card.dismissible) spacing.minTouch - spacing.cardPadding else 0.dp
            Column(
                Modifier.padding(spacing.cardPadding).padding(end = closeRoom),
                verticalArrangement = Arrangement.spacedBy(spacing.blockGap),
            ) {
                if (card.variant == CardVariant.SKELETON) {
                    // A loading card: three bars pulsing between the skeleton and sheen colors.
                    val pulse by rememberInfiniteTransition(label = "skeleton").animateColor(
                        colors.skeleton, colors.skeletonSheen, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "sheen",
                    )
                    listOf(0.5f, 1f, 0.8f).forEach {
                        Box(Modifier.fillMaxWidth(it).height(14.dp).clip(RoundedCornerShape(spacing.innerRadius)).background(pulse))
                    }
                }
                card.message?.let { Text(it, color = colors.tone(card.tone), style = LocalCardTypography.current.body) }
                card.blocks.forEach { CardBlockView(card.id, it, hero = card.variant == CardVariant.HERO) }
            }
        }
        if (card.dismissible) {
            IconButton({ onEvent(CardEvent.Dismiss(card.id)) }, Modifier.align(Alignment.TopEnd)) {
                Icon(
                    Icons.Filled.Close, EmbedStrings.SemanticClosePanel,
                    Modifier.size(28.dp).clip(CircleShape).background(colors.surface).padding(6.dp),
                    tint = colors.text,
                )
            }
        }
    }
}
