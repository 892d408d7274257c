/*
 * Holds one timeline entry; missing fields decode to an empty label, no detail and the UPCOMING
 * state.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
public data class TimelineStep(
    val label: String = "",
    val detail: String? = null,
    val state: StepState = StepState.UPCOMING,
)
