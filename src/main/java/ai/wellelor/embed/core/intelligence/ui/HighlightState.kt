/*
 * Holds nullable highlight bounds together with a Long sequence value.
 */
package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.tree.Bounds

/**
 * Equal bounds with a different seq still compare unequal.
 */
@EmbedInternalApi
data class HighlightState(
    val bounds: Bounds?,
    val seq: Long,
)
