package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Platform check for whether the host's navigation stack can pop.
 */
@EmbedInternalApi
interface NavStackProbe {
    /**
     * Reports the host's own navigation stack, not the tab history kept by NavStack.
     */
    fun canPop(): Boolean
}
