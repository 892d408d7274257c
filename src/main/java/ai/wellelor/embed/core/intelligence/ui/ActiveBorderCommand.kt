package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A command for the active border: bump a counter to show or dismiss. Counter-based so a repeated
 * dismiss is always distinct and re-fires (a [kotlinx.coroutines.flow.StateFlow] only emits
 * on value change). [force] asks for an immediate fade-out without the post-hold.
 */
@EmbedInternalApi
data class ActiveBorderCommand(
    val showCount: Long = 0,
    val dismissCount: Long = 0,
    val force: Boolean = false,
)
