package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/** Image reference with alt text + optional placeholder + aspect ratio hint. */
@Serializable
@EmbedInternalApi
public data class MediaRef(
    val url: String = "",
    val alt: String = "",
    val placeholder: String? = null,
    val aspectRatio: Float = 16f / 9f,
    val fit: MediaFit = MediaFit.COVER,
)
