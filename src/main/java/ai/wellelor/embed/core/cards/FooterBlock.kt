/*
 * Models a card footer made of optional timestamp, source, note and icon strings, each null by
 * default.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under serial name "footer".
 */
@Serializable
@SerialName("footer")
@EmbedInternalApi
data class FooterBlock(
    val timestamp: String? = null,
    val source: String? = null,
    val note: String? = null,
    val icon: String? = null,
) : CardBlock
