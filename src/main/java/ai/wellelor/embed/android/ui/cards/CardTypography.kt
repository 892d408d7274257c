package ai.wellelor.embed.android.ui.cards

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

/**
 * The type roles card recipes draw from.
 */
@Immutable
data class CardTypography(
    val eyebrow: TextStyle,
    val title: TextStyle,
    val heroTitle: TextStyle,
    val subtitle: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val value: TextStyle,
    val metric: TextStyle,
    val price: TextStyle,
    val button: TextStyle,
    val footer: TextStyle,
)
