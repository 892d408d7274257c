package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fallback for unrecognised block types.
 */
@Serializable
@SerialName("unknown")
@EmbedInternalApi
internal data class UnknownBlock(
    val type: String = "unknown",
) : CardBlock
