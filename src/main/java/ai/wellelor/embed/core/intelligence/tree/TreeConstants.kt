/*
 * Shared tree limits for text length, subtree size and minimum visible fraction, plus a public
 * self identifier.
 */
package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

internal const val K_MAX_TEXT_LEN = 100
internal const val K_SUBTREE_CAP = 400
internal const val K_MIN_VISIBLE_FRACTION = 0.05
@EmbedInternalApi const val K_EMBED_SELF_IDENTIFIER = "wellelor_embed_self"
