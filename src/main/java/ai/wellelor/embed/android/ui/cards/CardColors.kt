/*
 * Holds one resolved color set for the card renderers; the @Immutable mark lets Compose treat an
 * instance as stable, and tone() turns a semantic Tone into one of these colors.
 */
package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.core.cards.Tone
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Resolved colors the card renderers consume.
 */
@Immutable
internal data class CardColors(
    val text: Color,
    val textMuted: Color,
    val textFaint: Color,
    val accent: Color,
    val onAccent: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,
    val surface: Color,
    val surfaceBorder: Color,
    val innerFill: Color,
    val innerBorder: Color,
    val skeleton: Color,
    val skeletonSheen: Color,
    val brand: Brush,
) {
    /** Maps a [Tone] to its color; neutral falls back to [textMuted]. */
    fun tone(tone: Tone): Color = when (tone) {
        // This when has no else branch, so a new Tone value will not compile here until it is
        // mapped.
        Tone.SUCCESS -> success
        Tone.WARNING -> warning
        Tone.DANGER -> danger
        Tone.INFO -> info
        // ACCENT reuses the accent field, so changing accent also recolors ACCENT-toned content.
        Tone.ACCENT -> accent
        Tone.NEUTRAL -> textMuted
    }
}
