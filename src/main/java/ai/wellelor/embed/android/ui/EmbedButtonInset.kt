/*
 * Holds the embed button's four integer insets, each defaulting to a value from EmbedDimensions.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.ui.theme.EmbedDimensions

data class EmbedButtonInset(
    val right: Int = EmbedDimensions.DefaultInsetRight,
    val bottom: Int = EmbedDimensions.DefaultInsetBottom,
    val left: Int = EmbedDimensions.DefaultInsetRight,
    val top: Int = EmbedDimensions.DefaultInsetTop,
)
