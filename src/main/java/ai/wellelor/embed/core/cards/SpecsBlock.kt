/*
 * Card block that groups SpecRow entries under an optional title and a column count; with no
 * fields given it decodes as one column with no rows.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("specs")
@EmbedInternalApi
data class SpecsBlock(
    val title: String? = null,
    val columns: Int = 1,
    val rows: List<SpecRow> = emptyList(),
) : CardBlock
