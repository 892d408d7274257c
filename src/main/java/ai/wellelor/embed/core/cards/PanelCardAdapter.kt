/*
 * Turns a panel root into a CardPayload by trying the root itself, then its props object, and
 * returning an empty payload if neither one decodes.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.json.JsonObject

/**
 * Best-effort extraction of `{ "cards": [...] }` (or a single card / a `props` envelope)
 * from a panel `root` component.
 */
@EmbedInternalApi
fun cardPayloadFromPanelRoot(root: JsonObject): CardPayload {
    payloadOrNull(root)?.let { return it }
    val inner = root["props"] as? JsonObject
    if (inner != null) {
        payloadOrNull(inner)?.let { return it }
    }
    return CardPayload(cards = emptyList())
}

/**
 * A cards key is checked before blocks; runCatching turns decode errors into null, so the caller
 * moves on to the next candidate.
 */
private fun payloadOrNull(obj: JsonObject): CardPayload? =
    when {
        "cards" in obj -> runCatching { CardJson.format.decodeFromJsonElement(CardPayload.serializer(), obj) }.getOrNull()
        "blocks" in obj -> {
            runCatching { CardJson.format.decodeFromJsonElement(CardData.serializer(), obj) }
                .getOrNull()
                ?.let { CardPayload(cards = listOf(it)) }
        }
        else -> null
    }
