package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Wire-shape card data. Every field has a default, so partial payloads
 * still decode; `blocks` goes through [CardBlockSerializer].
 */
@EmbedInternalApi
@Serializable
data class CardData(
    val id: String = "",
    val variant: CardVariant = CardVariant.STANDARD,
    val accent: String? = null,
    val tone: Tone = Tone.NEUTRAL,
    val media: MediaRef? = null,
    val dismissible: Boolean = false,
    val glass: Float? = null,
    val message: String? = null,
    val blocks: List<@Serializable(with = CardBlockSerializer::class) CardBlock> = emptyList(),
)
