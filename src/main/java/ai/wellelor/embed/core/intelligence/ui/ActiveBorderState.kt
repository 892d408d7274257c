package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * State of the active border. [mounted] draws the glow; [fadingOut] keeps it drawn while the
 * engine fades it out.
 */
@EmbedInternalApi
data class ActiveBorderState(
    val mounted: Boolean = false,
    val fadingOut: Boolean = false,
)
