package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.core.cards.Badge
import ai.wellelor.embed.core.cards.Chip
import ai.wellelor.embed.core.cards.MediaRef
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ai.wellelor.embed.core.cards.MediaFit

// Shared composable lambdas used as default content slots by the card blocks.
object CardBlockSlots {
    // Renders a badge as a pill.
    internal val badgePill: @Composable (Badge) -> Unit = { BadgePill(it) }

    // Renders a chip.
    internal val chipView: @Composable (Chip) -> Unit = { ChipView(it) }
}

// Shared composable lambda used as the default media slot by the card surface.
object CardSurfaceSlots {
    // Loads the media image, cached per URL, and scales it by the media's fit.
    internal val imageLoader: @Composable (MediaRef, Modifier) -> Unit = { media, mod ->
        val context = LocalContext.current
        val request = remember(media.url) {
            // Keyed on the URL only, so recompositions with the same URL reuse one request and a
            // change of alt or fit does not rebuild it.
            ImageRequest.Builder(context).data(media.url).crossfade(true).build()
        }
        AsyncImage(
            model = request,
            contentDescription = media.alt.ifBlank { null },
            modifier = mod,
            contentScale = when (media.fit) {
                // Keeps aspect ratio and shows the whole image, possibly leaving empty space.
                MediaFit.CONTAIN -> ContentScale.Fit
                // Stretches to the bounds, so aspect ratio may distort.
                MediaFit.FILL -> ContentScale.FillBounds
                // Keeps aspect ratio and fills the bounds, cropping any overflow.
                MediaFit.COVER -> ContentScale.Crop
            },
        )
    }
}
