/*
 * Serializable top-level container: version defaults to "1", and cards defaults to empty.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
data class CardPayload(
    val version: String = "1",
    val cards: List<CardData> = emptyList(),
)
