package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * The device viewport dimensions.
 */
@EmbedInternalApi
data class Viewport(
    val width: Int,
    val height: Int,
)
