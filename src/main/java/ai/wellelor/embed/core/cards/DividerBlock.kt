package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Separator block with an optional [label], a [line] flag and a [spacing].
 */
@Serializable
@SerialName("divider")
@EmbedInternalApi
data class DividerBlock(
    val label: String? = null,
    val line: Boolean = true,
    val spacing: Int = 8,
) : CardBlock
