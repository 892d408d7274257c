package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.config.isActionIntelligenceEnabled
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.applySnapshotBudget
import ai.wellelor.embed.core.intelligence.tree.shortHash
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Turns capture requests into sends: debounced scheduling, per-screen dedup of identical payloads,
 * optional coalescing, and trimming to fit the transport cap.
 */
class SnapshotPump(private val deps: SnapshotPumpDeps) {
    private var debounceJob: Job? = null
    private var inFlight: Job? = null
    private var disposed = false
    private val lastSentHash = LinkedHashMap<String, String>()

    var dedupSkips: Int = 0
        private set
    var adaptiveTrims: Int = 0
        private set

    /**
     * Immediate baseline push. Goes through the regular dedup and coalescing path.
     */
    suspend fun pushBaseline(screen: String? = null) {
        pushNow(PushReason.BASELINE, screen)
    }

    suspend fun pushRequested(screen: String? = null) {
        // Explicit request: always sent, bypassing dedup and coalescing.
        pushNow(PushReason.MANUAL, screen, bypassDedup = true)
    }

    fun schedule(reason: PushReason = PushReason.MANUAL, screen: String? = null) {
        if (disposed) return
        debounceJob?.cancel()
        // Trailing debounce: each call cancels the pending one, so only the last call within
        // debounceMs pushes.
        debounceJob = deps.scope.launch(deps.dispatcher) {
            delay(deps.debounceMs)
            debounceJob = null
            pushNow(reason, screen)
        }
    }

    fun dispose() {
        disposed = true
        debounceJob?.cancel()
        inFlight?.cancel()
    }

    private suspend fun pushNow(reason: PushReason, screen: String?, bypassDedup: Boolean = false) {
        if (disposed) return
        if (!isActionIntelligenceEnabled()) return
        val gate = deps.captureScope.current
        if (!gate.enabled) return
        // Coalescing: never start a new dispatch while one is in flight.
        if (!bypassDedup && deps.coalesce && inFlight?.isActive == true) return
        val job = deps.scope.launch(deps.dispatcher) {
            // An explicit screen wins over the gate's screen; a null capture drops the push.
            val snapshot = deps.capture(screen ?: gate.screen) ?: return@launch
            // Disposal may have happened while capture was suspended.
            if (disposed) return@launch
            val payload = fitToTransport(snapshot) ?: return@launch
            val screenKey = snapshot.screen
            // The hash covers the trimmed payload, so dedup compares what would actually be sent.
            val digest = shortHash(Json.encodeToString(JsonObject.serializer(), payload.first))
            if (!bypassDedup && lastSentHash[screenKey] == digest) {
                dedupSkips++
                return@launch
            }
            lastSentHash[screenKey] = digest
            deps.send(payload.first)
        }
        inFlight = job
        // Without coalescing, the caller waits for this send, so pushes run one after another.
        if (!deps.coalesce) job.join()
    }

    /**
     * Encodes the snapshot; while it is over the send cap, halves the node budget and
     * prunes (up to 6 times). Returns null if it still does not fit.
     */
    private fun fitToTransport(snapshot: UiSnapshot): Pair<JsonObject, Int>? {
        // 15_000 - 500 leaves 14_500 bytes for the encoded snapshot.
        val cap = SNAPSHOT_SEND_CAP_BYTES - SNAPSHOT_SEND_HEADROOM_BYTES
        var budget = deps.maxNodes ?: snapshot.nodes.size
        var current = snapshot
        // Best-available budget first; then a few halvings if still over cap.
        repeat(6) {
            val wire = current.toWire()
            // Counts UTF-8 bytes, not characters, since the cap is in bytes.
            val size = Json.encodeToString(JsonObject.serializer(), wire).encodeToByteArray().size
            if (size <= cap) return wire to size
            adaptiveTrims++
            budget = maxOf(1, budget / 2)
            val pruned = applySnapshotBudget(current.nodes, budget)
            // Paths are kept only for nodes that survive pruning.
            val keepIds = pruned.map { it.stableId }.toHashSet()
            current = UiSnapshot(
                screen = current.screen,
                capturedAt = current.capturedAt,
                viewport = current.viewport,
                nodes = pruned,
                paths = current.paths.filterKeys { it in keepIds }
            )
        }
        val wire = current.toWire()
        val size = Json.encodeToString(JsonObject.serializer(), wire).encodeToByteArray().size
        return if (size <= cap) wire to size else null
    }
}

/** Maximum raw bytes of an encoded snapshot sent over the transport. */
const val SNAPSHOT_SEND_CAP_BYTES: Int = 15_000

/** Headroom kept below [SNAPSHOT_SEND_CAP_BYTES]. */
const val SNAPSHOT_SEND_HEADROOM_BYTES: Int = 500
