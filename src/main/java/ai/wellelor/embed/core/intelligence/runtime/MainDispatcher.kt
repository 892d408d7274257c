/*
 * Exposes the immediate main-thread coroutine dispatcher as one shared top-level value.
 */
package ai.wellelor.embed.core.intelligence.runtime

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
