package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/** A single chip in a [ChipsBlock]. */
@Serializable
@EmbedInternalApi
public data class Chip(
    val label: String = "",
    val icon: String? = null,
    val tone: Tone = Tone.NEUTRAL,
)
