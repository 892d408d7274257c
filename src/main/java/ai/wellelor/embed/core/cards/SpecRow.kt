/*
 * Serializable label-and-value row whose fields all have defaults, so an empty object decodes to a
 * blank row with neutral tone.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
data class SpecRow(
    val label: String = "",
    val value: String = "",
    val icon: String? = null,
    val tone: Tone = Tone.NEUTRAL,
)
