/*
 * Enumerates the card variants. Each variant is serialized under its snake_case name rather than
 * its Kotlin constant name.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
enum class CardVariant {
    @SerialName("standard") STANDARD,
    @SerialName("hero") HERO,
    @SerialName("carousel_item") CAROUSEL_ITEM,
    @SerialName("alert") ALERT,
    @SerialName("skeleton") SKELETON,
    @SerialName("error") ERROR,
}
