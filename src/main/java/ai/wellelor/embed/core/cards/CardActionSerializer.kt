package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Polymorphic dispatcher for [CardAction]. Maps the element's type tag to a
 * concrete subclass; unrecognised values fall through to [UnknownAction].
 *
 * Accepted type tags:
 *   - `send_message` | `reply` | `message`    → [SendMessageAction]
 *   - `custom_event` | `event` | `custom`     → [CustomEventAction]
 */
@EmbedInternalApi
object CardActionSerializer : JsonContentPolymorphicSerializer<CardAction>(CardAction::class) {
    /**
     * Each subclass has three accepted tags. Any other tag decodes as UnknownAction instead of
     * throwing, so one unrecognised action does not fail decoding of the whole card.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<CardAction> = when (element.typeTag()) {
        "send_message" -> SendMessageAction.serializer()
        "custom_event" -> CustomEventAction.serializer()
        "reply" -> SendMessageAction.serializer()
        "message" -> SendMessageAction.serializer()
        "event" -> CustomEventAction.serializer()
        "custom" -> CustomEventAction.serializer()
        else -> UnknownAction.serializer()
    }
}
