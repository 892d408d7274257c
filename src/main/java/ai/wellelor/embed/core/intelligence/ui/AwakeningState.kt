package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * State for the awakening visual sequence.
 */
@EmbedInternalApi
data class AwakeningState(
    /** Request counter; `0` is the initial value. */
    val requestId: Long = 0L,

    /** Sequence direction of the current run. */
    val direction: AwakeningDirection = AwakeningDirection.FORWARD,

    /** `true` while the sequence is in flight. */
    val inFlight: Boolean = false,
)
