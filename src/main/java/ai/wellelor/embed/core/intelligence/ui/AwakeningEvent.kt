package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * What the controller reports back to the call site (via its `onEvent` callback) as the animation
 * advances. Every event is stamped with the originating [requestId] so the controller can drop
 * stale completions. [Landed] fires near the end of a Forward run; [Done] fires at the end of
 * both directions; [Expand] is the deferred expand point of a Forward run.
 */
@EmbedInternalApi
public sealed interface AwakeningEvent {
    /**
     * This is the ticket returned by start. Tickets rise by one per start within a controller, and
     * the controller compares them only for equality against its current one.
     */
    public val requestId: Long

    /** Forward timeline reached `t = durationMs * 0.95`. */
    public data class Landed(override val requestId: Long) : AwakeningEvent

    /** Animation complete, either direction. */
    public data class Done(override val requestId: Long) : AwakeningEvent

    /** Forward only: the deferred expand point. */
    public data class Expand(override val requestId: Long) : AwakeningEvent
}
