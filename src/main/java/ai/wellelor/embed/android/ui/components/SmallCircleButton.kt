package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.constants.IconUrls
import ai.wellelor.embed.android.ui.theme.EmbedStrings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * True circular icon button.
 *
 * The icon is rendered via Coil's AsyncImage.
 *
 * Args:
 *     iconUrl: URL or resource-id of the icon image.
 *     backgroundColor: Solid fill shown, with the action's word, while the icon loads or when it
 *         cannot be loaded; a loaded icon fills the whole circle.
 *     contentDesc: Accessibility description for the button and [AsyncImage].
 *     onClick: Triggered on tap.
 */
@Composable
fun SmallCircleButton(
    iconUrl: String,
    backgroundColor: Color,
    contentDesc: String,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; with indication set to null, taps show
    // no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    var iconLoaded by remember(iconUrl) { mutableStateOf(false) }

    // Keyed on contentDesc so the semantics lambda is rebuilt only when the description changes.
    val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(contentDesc) {
        {
            contentDescription = contentDesc
        }
    }

    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics(properties = semanticsProperties),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize ignores the 44dp box constraint, so the 56dp image overflows and the circle
        // clip trims it; with Crop the icon covers the circle edge to edge.
        AsyncImage(
            model = iconUrl,
            contentDescription = contentDesc,
            modifier = Modifier.requiredSize(56.dp),
            placeholder = ColorPainter(backgroundColor),
            error = ColorPainter(backgroundColor),
            contentScale = ContentScale.Crop,
            onSuccess = { iconLoaded = true },
        )
        // Until the icon shows (or when it cannot load), the solid circle carries a word.
        if (!iconLoaded) {
            Text(iconWord(iconUrl), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** The word for [iconUrl]'s action. */
private fun iconWord(iconUrl: String): String = when (iconUrl) {
    IconUrls.MIC_ON -> EmbedStrings.IconWordMute
    IconUrls.MIC_OFF -> EmbedStrings.IconWordUnmute
    IconUrls.END_CALL -> EmbedStrings.IconWordEnd
    IconUrls.CLOSE -> EmbedStrings.IconWordClose
    IconUrls.START_CALL -> EmbedStrings.IconWordCall
    else -> ""
}
