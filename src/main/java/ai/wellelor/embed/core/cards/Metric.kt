package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

/**
 * A single KPI / stat, one entry of a [MetricsBlock]. (Plain struct, not a card block.)
 */
@Serializable
@EmbedInternalApi
data class Metric(
    val label: String = "",
    val value: String = "",
    // Optional change value.
    val delta: String? = null,
    val deltaTone: Tone = Tone.SUCCESS,
    // Optional icon.
    val icon: String? = null,
)
