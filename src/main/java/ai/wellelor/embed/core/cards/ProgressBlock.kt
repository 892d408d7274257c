/*
 * Holds a serializable progress card block, tagged with the serial name "progress", whose fields
 * all have defaults.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No range is enforced on value here, and the indeterminate flag is stored independently of it.
 */
@EmbedInternalApi
@Serializable
@SerialName("progress")
data class ProgressBlock(
    val label: String? = null,
    val value: Float = 0f,
    val valueLabel: String? = null,
    val tone: Tone = Tone.ACCENT,
    val indeterminate: Boolean = false,
) : CardBlock
