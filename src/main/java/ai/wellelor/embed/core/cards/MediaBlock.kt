package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A media block with an optional caption, overlay title and subtitle, badges and an action.
 */
@Serializable
@SerialName("media")
@EmbedInternalApi
data class MediaBlock(
    val media: MediaRef = MediaRef(),
    val caption: String? = null,
    val overlayTitle: String? = null,
    val overlaySubtitle: String? = null,
    val badges: List<Badge> = emptyList(),
    val action: CardAction? = null,
) : CardBlock
