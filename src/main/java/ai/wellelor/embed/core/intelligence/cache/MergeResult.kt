package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A merged [value] together with whether the merge [changed] it.
 */
@EmbedInternalApi
public data class MergeResult<T>(val value: T, val changed: Boolean)
