package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A hashable reference to a live node by its raw id and generation.
 */
@EmbedInternalApi
data class NodeRef(val rawId: String, val generation: Long)
