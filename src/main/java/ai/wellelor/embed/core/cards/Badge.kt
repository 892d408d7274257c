package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/** Single pill / chip shown in a [BadgesBlock]. */
@EmbedInternalApi
@Serializable
data class Badge(
    val text: String = "",
    val tone: Tone = Tone.NEUTRAL,
    val icon: String? = null,
    val outlined: Boolean = false,
)
