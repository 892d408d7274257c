/*
 * Describes a chart card block with values, labels, tone and text fields, all defaulted so that a
 * sparse payload still decodes.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "chart" is the name that polymorphic serialization uses for this type when it is encoded as a
 * CardBlock.
 */
@Serializable
@SerialName("chart")
@EmbedInternalApi
data class ChartBlock(
    /** [ChartKind.SPARKLINE] or [ChartKind.BAR]. */
    val kind: ChartKind = ChartKind.SPARKLINE,
    val points: List<Float> = emptyList(),
    val labels: List<String> = emptyList(),
    val tone: Tone = Tone.ACCENT,
    val title: String? = null,
    val valueLabel: String? = null,
    val caption: String? = null,
) : CardBlock
