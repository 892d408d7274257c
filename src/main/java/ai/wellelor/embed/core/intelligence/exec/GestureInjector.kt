package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Injects a **synthetic** tap into the host UI.
 */
@EmbedInternalApi
public interface GestureInjector {
    /**
     * Dispatches a tap at screen-absolute ([x], [y]) for [ref].
     * @return `true` only if the gesture was accepted/completed; `false` otherwise.
     */
    public suspend fun tapAt(ref: NodeRef, x: Float, y: Float): Boolean
}
