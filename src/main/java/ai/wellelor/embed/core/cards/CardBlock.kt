package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * Sealed hierarchy of card blocks, deserialized through [CardBlockSerializer].
 */
@EmbedInternalApi
@Serializable(with = CardBlockSerializer::class)
sealed interface CardBlock {
    /** The plugin gives this companion serializer(), which returns CardBlockSerializer's dispatch. */
    companion object
}
