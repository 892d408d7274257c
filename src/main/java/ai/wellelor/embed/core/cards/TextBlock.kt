/*
 * Defines a CardBlock of markdown text whose serial name is "text"; every field has a default, so
 * JSON keys that are absent decode to empty markdown, Int.MAX_VALUE maxLines, NEUTRAL tone and
 * muted false.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EmbedInternalApi
@Serializable
@SerialName("text")
public data class TextBlock(
    val markdown: String = "",
    val maxLines: Int = Int.MAX_VALUE,
    val tone: Tone = Tone.NEUTRAL,
    val muted: Boolean = false
) : CardBlock
