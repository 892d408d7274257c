/*
 * Holds the callbacks, coroutine context and limits that SnapshotPump uses to capture, debounce,
 * coalesce, gate and trim snapshots before sending them.
 */
package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * A null maxNodes makes the pump start trimming from the snapshot's own node count.
 */
class SnapshotPumpDeps(
    val capture: suspend (screen: String?) -> UiSnapshot?,
    val send: (JsonObject) -> Unit,
    val scope: CoroutineScope,
    val dispatcher: CoroutineDispatcher = mainDispatcher,
    val debounceMs: Long = 250,
    val coalesce: Boolean = true,
    val captureScope: CaptureScope = CaptureScope(),
    val maxNodes: Int? = 150
)
