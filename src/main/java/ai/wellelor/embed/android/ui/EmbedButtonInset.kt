package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.ui.theme.EmbedDimensions

/**
 * Left reuses the right default, so the default inset is horizontally symmetric.
 */
data class EmbedButtonInset(
    val right: Int = EmbedDimensions.defaultInsetRight,
    val bottom: Int = EmbedDimensions.defaultInsetBottom,
    val left: Int = EmbedDimensions.defaultInsetRight,
    val top: Int = EmbedDimensions.defaultInsetTop,
)
