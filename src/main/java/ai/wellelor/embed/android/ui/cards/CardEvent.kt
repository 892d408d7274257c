/*
 * Models card interactions as a closed set of data classes, each carrying the originating cardId
 * so a handler can route them with an exhaustive when.
 */
package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.core.cards.MediaRef
import kotlinx.serialization.json.JsonObject

/** A user interaction on a card. */
sealed interface CardEvent {
    /**
     * payload may be null when the message carries no structured data.
     */
    data class SendMessage(
        val cardId: String,
        val message: String,
        val payload: JsonObject?,
    ) : CardEvent

    data class Dismiss(val cardId: String) : CardEvent

    data class SelectItem(
        val cardId: String,
        val itemId: String,
    ) : CardEvent

    data class OpenMedia(
        val cardId: String,
        val media: MediaRef,
    ) : CardEvent

    /**
     * Custom names its event as free text for interactions outside the fixed cases.
     */
    data class Custom(
        val cardId: String,
        val event: String,
        val payload: JsonObject?,
    ) : CardEvent
}
