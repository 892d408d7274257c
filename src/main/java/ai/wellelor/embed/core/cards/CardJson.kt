/*
 * Turns raw card text into a CardPayload and back. parsePayload strips an optional code fence,
 * then accepts three shapes: an object with a "cards" key, a single card object, or a bare array
 * of cards. Any parse or decode failure becomes a one-card payload holding an ERROR card.
 * parseCard builds on parsePayload, and encode writes with the same lenient format.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

@EmbedInternalApi
object CardJson {

    /**
     * Unknown keys are ignored, and bad values for fields with defaults fall back to those
     * defaults. On encode, nulls and defaults are left out.
     */
    val format: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = false
        allowTrailingComma = true
    }

    fun parsePayload(raw: String): CardPayload {
        return runCatching {
            val text = raw.stripCodeFence()
            val element = format.parseToJsonElement(text)
            // The "cards" check must come before the plain-object case, or a wrapper object would
            // be read as one card. Input like a bare number reaches the list branch, fails, and
            // ends up as the error card.
            when {
                element is JsonObject && element.containsKey("cards") ->
                    format.decodeFromJsonElement<CardPayload>(element)
                element is JsonObject ->
                    CardPayload(cards = listOf(format.decodeFromJsonElement<CardData>(element)))
                else ->
                    CardPayload(
                        cards = format.decodeFromJsonElement(
                            ListSerializer(CardData.serializer()), element,
                        ),
                    )
            }
        }.getOrElse { cause ->
            CardPayload(
                cards = listOf(
                    CardData(
                        variant = CardVariant.ERROR,
                        tone = Tone.DANGER,
                        message = cause.message ?: "Could not read this card.",
                    ),
                ),
            )
        }
    }

    /**
     * An empty result, such as "[]" or {"cards":[]}, gives an "Empty payload." error card. A parse
     * failure already yields its error card first.
     */
    fun parseCard(raw: String): CardData =
        parsePayload(raw).cards.firstOrNull() ?: CardData(
            variant = CardVariant.ERROR,
            message = "Empty payload.",
        )

    /**
     * Because encodeDefaults is off, a default version "1" is not written out.
     */
    fun encode(payload: CardPayload): String =
        format.encodeToString(CardPayload.serializer(), payload)
}
