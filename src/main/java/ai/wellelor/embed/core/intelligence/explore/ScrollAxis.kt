package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** Axis along which a scrollable container translates content. */
@EmbedInternalApi
enum class ScrollAxis { VERTICAL, HORIZONTAL }
