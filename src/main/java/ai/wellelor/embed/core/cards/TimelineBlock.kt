/*
 * Describes a timeline card block serialized under the name "timeline", with an optional title, a
 * layout direction and a list of steps.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let input omit any field, which then decodes to no title, vertical layout and no steps.
 */
@Serializable
@SerialName("timeline")
@EmbedInternalApi
public data class TimelineBlock(
    val title: String? = null,
    val orientation: TimelineOrientation = TimelineOrientation.VERTICAL,
    val steps: List<TimelineStep> = emptyList(),
) : CardBlock
