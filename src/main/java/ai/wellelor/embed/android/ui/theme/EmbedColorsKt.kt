@file:JvmName("EmbedColorsKt")

package ai.wellelor.embed.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Parses a hex string (`#RRGGBB` or `#AARRGGBB`) into a Compose [Color].
 * Returns `null` on any parse failure.
 */
fun String.parseColor(): Color? {
    return try {
        val clean = trimStart('#')
        when (clean.length) {
            // Six digits carry no alpha, so full opacity is ORed in: "#336699" becomes 0xFF336699.
            6 -> Color(clean.toLong(16) or 0xFF000000)
            8 -> Color(clean.toLong(16))
            else -> null
        }
    } catch (e: Exception) {
        // Non-hex characters make toLong throw; that also maps to null.
        null
    }
}

/**
 * Returns a darkened variant of [hex] as a Compose [Color], where [factor] controls the darkening
 * amount (0.0 = no change, 1.0 = fully black). Returns `null` when [hex] cannot be parsed.
 */
fun darkenColor(hex: String?, factor: Float = EmbedColors.TooltipDarkenFactor): Color? {
    val base = hex?.parseColor() ?: return null
    // Alpha is kept; with factor 0.35 a 0.8 channel becomes 0.52.
    return Color(
        red = (base.red * (1f - factor)).coerceIn(0f, 1f),
        green = (base.green * (1f - factor)).coerceIn(0f, 1f),
        blue = (base.blue * (1f - factor)).coerceIn(0f, 1f),
        alpha = base.alpha,
    )
}
