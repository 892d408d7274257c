package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Delivery boundary models: the outcome of handing an action to a dispatcher.
 */
@EmbedInternalApi
public sealed interface DispatchOutcome {
    /**
     * The other outcomes are stateless singletons; only Failed carries a detail string.
     */
    public data object Ok : DispatchOutcome
    public data object Unsupported : DispatchOutcome
    public data object NodeGone : DispatchOutcome
    public data object Declined : DispatchOutcome
    public data class Failed(val message: String) : DispatchOutcome
}
