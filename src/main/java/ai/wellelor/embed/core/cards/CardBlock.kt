package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Sealed hierarchy of card blocks, deserialized through [CardBlockSerializer].
 */
@EmbedInternalApi
@Serializable(with = CardBlockSerializer::class)
sealed interface CardBlock {
    companion object {
        /**
         * Lets callers write CardBlock.serializer() and get CardBlockSerializer's dispatch.
         */
        fun serializer(): KSerializer<CardBlock> = CardBlockSerializer
    }
}
