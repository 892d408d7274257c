package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * An action attached to a card element, resolved by [CardActionSerializer]:
 *
 *   • [SendMessageAction]
 *   • [CustomEventAction]
 *   • [UnknownAction]     — fallback for unrecognised types.
 */
@EmbedInternalApi
@Serializable(with = CardActionSerializer::class)
sealed interface CardAction {
    val label: String
    val style: ActionStyle

    /**
     * The plugin gives this companion serializer(), which returns [CardActionSerializer] (the
     * content-based dispatcher) rather than a generated sealed serializer.
     */
    companion object
}
