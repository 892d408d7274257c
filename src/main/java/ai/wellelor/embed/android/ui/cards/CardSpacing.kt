/*
 * Bundles the default paddings, gaps, corner radii and minimum touch size for card layouts into
 * one immutable value.
 */
package ai.wellelor.embed.android.ui.cards

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class CardSpacing(
    val cardPadding: Dp = 14.dp,
    val blockGap: Dp = 12.dp,
    val tightGap: Dp = 8.dp,
    val cardRadius: Dp = 18.dp,
    val innerRadius: Dp = 14.dp,
    val pillRadius: Dp = 999.dp,
    val minTouch: Dp = 44.dp,
)
