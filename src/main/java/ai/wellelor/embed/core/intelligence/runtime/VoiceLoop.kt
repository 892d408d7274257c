package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.protocol.MissionCodec
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.protocol.MissionStep
import ai.wellelor.embed.core.intelligence.protocol.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Mission wiring for the voice-agent connection.
 *
 * It owns the *mission* concerns of the connection - feeding the outbound ordering pump,
 * consuming inbound mission frames, and exposing mission state - while the transport itself
 * is supplied by the caller as [transport].
 *
 * **Outbound ordering pump:**
 * - A single `Channel`-backed pump serializes ALL outbound frames through one `transport`
 *   writer.
 * - `ui_snapshot` and `mission_phase` frames are LOSSY: if the lossy occupancy is at
 *   [LOSSY_CAP] when one of those arrives, the oldest queued lossy frame is dropped, the new
 *   one is enqueued and [droppedFrames] increments.
 * - All other frames are GUARANTEED: at [GUARANTEED_CAP] they suspend (await queue space)
 *   rather than drop.
 * - A monotonic `seq` is stamped on every frame at enqueue, so frames are delivered in the
 *   order they were enqueued.
 *
 * **Inbound routing** ([handlePayload]):
 * - `mission` -> [MissionCodec.parseMission] -> [MissionSink.run]
 * - `cancel`  -> [MissionSink.cancel]
 * - `highlight` -> wrapped as a one-step INTERNAL mission (id `hl_<n>`); a following
 *   `clear:true` cancels it via [MissionSink.cancel].
 * - `request_ui_tree` -> forwarded to the [onUiTreeRequest] hook.
 *
 * **Lifecycle:**
 * - [startPump] / [stopPump] scope the drain job.
 */
internal class VoiceLoop(
    private val scope: CoroutineScope,
    private val sink: MissionSink,
    /** Called with the frame's `screen` (may be null) when the agent sends `request_ui_tree`. */
    private val onUiTreeRequest: (String?) -> Unit = {},
    /** The single outbound writer. */
    private val transport: suspend (JsonObject) -> Unit,
) {
    /** A single queued outbound frame. */
    private class Frame(val seq: Long, val lossy: Boolean, val payload: JsonObject)

    private val queueLock = Mutex()
    private val queue: ArrayDeque<Frame> = ArrayDeque()

    /**
     * Signaled whenever a frame is ENQUEUED so a blocked pump can wake the moment work
     * arrives. CONFLATED: repeated `trySend(Unit)` calls coalesce into the pending slot
     * instead of being dropped, so a wakeup can never be lost.
     */
    private val framesAvailable = Channel<Unit>(Channel.CONFLATED)

    /**
     * Signaled whenever the pump DRAINS a frame, freeing queue space. A guaranteed frame
     * that found the queue at the occupancy cap parks on this signal, then retries the
     * enqueue. CONFLATED for the same can't-lose-a-signal reason.
     */
    private val spaceAvailable = Channel<Unit>(Channel.CONFLATED)

    /** Monotonic outbound sequence, assigned under [queueLock]. */
    private var nextSeq: Long = 0L

    /**
     * Lossy-frame occupancy of the bounded queue, maintained under [queueLock]. ONLY lossy
     * frames count against the drop threshold - guaranteed frames never participate in the
     * drop, so a burst of lossy frames can never evict a queued guaranteed frame.
     * Incremented on enqueue of a lossy frame, decremented when one leaves the queue.
     */
    private var lossyOccupancy: Int = 0

    /**
     * Guaranteed-frame occupancy of the bounded queue, maintained under [queueLock].
     * Incremented on enqueue of a guaranteed frame, decremented when the pump dequeues one.
     * A guaranteed frame suspends while this count is at [GUARANTEED_CAP], independently
     * of lossy load.
     */
    private var guaranteedOccupancy: Int = 0

    /** Count of lossy frames dropped because the lossy occupancy was at [LOSSY_CAP]. */
    val droppedFrames = MutableStateFlow(0L)

    /** Drain job. Non-null while the pump is running. */
    private var pumpJob: Job? = null

    /** Monotonic counter for synthetic `hl_<n>` mission IDs. */
    private var highlightCounter: Int = 0

    /** Last `highlight` one-shot id, for a following `clear:true`. */
    private var lastHighlightId: String? = null

    /** Ids of missions currently running. */
    private val _activeMissions = MutableStateFlow<Set<String>>(emptySet())
    val activeMissions: StateFlow<Set<String>> = _activeMissions.asStateFlow()

    /**
     * Emits a mission id each time [missionStarted] runs. Separate from [activeMissions]
     * so it carries no state - no stale value is replayed to a future collector.
     */
    private val _missionPulse = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val missionPulse: SharedFlow<String> = _missionPulse.asSharedFlow()

    /**
     * Start the outbound drain job.
     *
     * Idempotent: no-op if [pumpJob] is already non-null.
     */
    fun startPump() {
        if (pumpJob != null) return
        pumpJob = scope.launch {
            while (true) {
                // Dequeue under the lock so occupancy counters stay consistent with [queue].
                val frame = queueLock.withLock {
                    val f = queue.removeFirstOrNull()
                    if (f != null) {
                        if (f.lossy) lossyOccupancy -= 1 else guaranteedOccupancy -= 1
                    }
                    f
                }
                if (frame == null) {
                    // Queue empty - block until something is enqueued.
                    framesAvailable.receive()
                    // The conflated signal can be stale, left over from a frame that was already
                    // drained. So the loop checks the queue again instead of assuming a frame is
                    // waiting.
                    continue
                }
                // A frame left the queue -> wake a producer parked on `spaceAvailable`. A
                // trySend on this CONFLATED Channel always succeeds.
                spaceAvailable.trySend(Unit)
                // Called outside the lock, so a slow or suspended write holds up only the pump.
                // Producers can keep enqueueing until their caps are reached.
                transport(frame.payload)
            }
        }
    }

    /** Stop the outbound drain job. */
    fun stopPump() {
        // Queued frames and both counters are left untouched. A later startPump sends them in
        // their original order, and producers parked on spaceAvailable stay parked until then.
        pumpJob?.cancel()
        pumpJob = null
    }

    /**
     * Enqueue [payload] for the outbound writer. The frame's `type` decides the overflow
     * policy:
     * - lossy (`ui_snapshot`, `mission_phase`): at [LOSSY_CAP], DROP the oldest queued lossy
     *   frame, increment [droppedFrames], then enqueue the new frame
     * - guaranteed: SUSPEND until queue space opens
     */
    suspend fun emit(payload: JsonObject) {
        // A missing or non-primitive `type` gives null, which is not a lossy type, so the frame is
        // treated as guaranteed.
        val type = (payload["type"] as? JsonPrimitive)?.content
        logOutbound(type, payload)
        val lossy = type in LOSSY_TYPES

        // Enqueue, parking the producer when the guaranteed queue is full.
        //
        // Only GUARANTEED frames block: at `GUARANTEED_CAP` they suspend until the pump
        // drains one and frees space. Lossy frames NEVER block: over their cap they drop
        // per policy.
        while (true) {
            val enqueued = queueLock.withLock {
                // Lossy frames skip this check entirely. A full guaranteed count therefore never
                // blocks a ui_snapshot, and lossy load never blocks a guaranteed frame.
                val atGuaranteedCap = !lossy && guaranteedOccupancy >= GUARANTEED_CAP
                if (atGuaranteedCap) {
                    false // park on `spaceAvailable` and retry
                } else {
                    // Example: with 32 lossy frames queued, a new ui_snapshot evicts the oldest
                    // lossy one and is appended. Lossy occupancy stays at 32 and droppedFrames
                    // rises by 1.
                    if (lossy && lossyOccupancy >= LOSSY_CAP) {
                        // Lossy over its cap -> drop the OLDEST *lossy* frame to make room.
                        // Guaranteed frames, which may sit anywhere in the queue, are never
                        // evicted.
                        val victimIdx = queue.indexOfFirst { it.lossy }
                        // While the counters match the queue, a lossy occupancy at the cap means
                        // at least one lossy frame is queued. The guard only stops a failed search
                        // from reaching removeAt with -1.
                        if (victimIdx >= 0) {
                            queue.removeAt(victimIdx)
                            lossyOccupancy -= 1 // the evicted frame was lossy
                            droppedFrames.update { it + 1 }
                        }
                    }
                    // Seq is taken under the same lock as the append, so seq order always matches
                    // queue order. An eviction leaves a gap in the sequence, not a reordering.
                    queue.addLast(Frame(seq = nextSeq, lossy = lossy, payload = payload))
                    nextSeq += 1L
                    if (lossy) lossyOccupancy += 1 else guaranteedOccupancy += 1
                    true // frame inserted
                }
            }
            if (enqueued) {
                framesAvailable.trySend(Unit) // wake the pump
                return
            }
            // Full queue - wait for the pump to free a slot, then retry.
            spaceAvailable.receive()
        }
    }

    /** Enqueue [payload] via [emit] unless [signal] is already cancelled. */
    suspend fun emitScoped(signal: CancelSignal, payload: JsonObject) {
        // The signal is checked only once, here. If it is cancelled while emit is parked at the
        // cap, the frame is still enqueued once space opens.
        if (signal.isCancelled) return
        emit(payload)
    }

    private fun logOutbound(type: String?, payload: JsonObject) {
        when (type) {
            // Log sizes/ids only, NEVER the value itself.
            "info_query_response" ->
                EmbedLogger.info(
                    "Mission",
                    "→ info_query_response id=${payload.payloadString("mission_id")} " +
                        "step=${payload.payloadString("step_index")} " +
                        "valueChars=${payload.payloadString("value")?.length ?: 0}",
                )
            "mission_phase" ->
                EmbedLogger.info(
                    "Mission",
                    "→ mission_phase id=${payload.payloadString("mission_id")} " +
                        "step=${payload.payloadString("step_index")} " +
                        "phase=${payload.payloadString("phase")}",
                )
            "find_candidates_response" ->
                EmbedLogger.info(
                    "Mission",
                    "→ find_candidates_response id=${payload.payloadString("mission_id")} " +
                        "step=${payload.payloadString("step_index")} " +
                        "candidates=${(payload["candidates"] as? JsonArray)?.size ?: 0} " +
                        "ambiguous=${payload.payloadString("ambiguous")}",
                )
            "mission_status" ->
                EmbedLogger.info(
                    "Mission",
                    "→ mission_status id=${payload.payloadString("mission_id")} " +
                        "status=${payload.payloadString("status")}" +
                        (payload.payloadString("step_index")?.let { " step=$it" } ?: "") +
                        (payload.payloadString("failure_reason")?.let { " reason=$it" } ?: ""),
                )
            // Only the evidence count is logged, not the evidence itself.
            "verification_result" ->
                EmbedLogger.info(
                    "Mission",
                    "→ verification_result id=${payload.payloadString("mission_id")} " +
                        "step=${payload.payloadString("step_index")} " +
                        "success=${payload.payloadString("success")}" +
                        (payload.payloadString("failure_reason")?.let { " reason=$it" } ?: "") +
                        " evidence=${(payload["evidence"] as? JsonArray)?.size ?: 0}",
                )
        }
    }

    /** Read a top-level primitive field off an outbound payload, null if absent/non-primitive. */
    private fun JsonObject.payloadString(name: String): String? =
        (this[name] as? JsonPrimitive)?.content

    // -- Inbound mission-frame routing --

    /**
     * Route an inbound `mission`/`cancel`/`highlight`/`request_ui_tree` frame.
     * Returns [PayloadDisposition.CONSUMED] for those four types and
     * [PayloadDisposition.PASS_THROUGH] for anything else, including bytes that are not
     * valid UTF-8 or not a JSON object. Failures are logged by frame type / mission id only,
     * never the raw payload.
     */
    fun handlePayload(bytes: ByteArray): PayloadDisposition {
        // Strict decoding makes malformed UTF-8 fall through as PASS_THROUGH instead of being
        // parsed with replacement characters.
        val text = try { bytes.decodeToString(throwOnInvalidSequence = true) } catch (e: Exception) { return PayloadDisposition.PASS_THROUGH }
        // A valid JSON array or primitive is also PASS_THROUGH; only objects are routed.
        val root = try { Json.parseToJsonElement(text) as? JsonObject ?: return PayloadDisposition.PASS_THROUGH } catch (e: Exception) { return PayloadDisposition.PASS_THROUGH }
        // `type` must be a JSON string. A frame like `"type": 5` gets no match and passes through.
        val type = (root["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        when (type) {
            "cancel" -> {
                // `cancel` without `mission_id` is IGNORED.
                val missionId = root.str("mission_id")
                if (missionId == null) {
                    EmbedLogger.warn("Mission", "← 'cancel' frame without mission_id — consumed, ignored")
                } else {
                    EmbedLogger.info("Mission", "← CANCEL id=$missionId")
                    sink.cancel(missionId)
                }
                return PayloadDisposition.CONSUMED
            }
            "highlight" -> {
                EmbedLogger.info("Mission", "← 'highlight' frame bytes=${bytes.size}")
                handleHighlight(root)
                return PayloadDisposition.CONSUMED
            }
            "request_ui_tree" -> {
                // Forward the requested screen (if any) to the UI-tree hook.
                val screen = root.str("screen")
                EmbedLogger.info("Mission", "← 'request_ui_tree' screen=${screen ?: "(none)"}")
                onUiTreeRequest(root.str("screen"))
                return PayloadDisposition.CONSUMED
            }
            "mission" -> {
                // A missing/empty mission_id makes the frame unparseable: log and skip.
                // Only step actions and sizes are logged.
                val message = MissionCodec.parseMission(root)
                // A recognised but invalid frame is still CONSUMED, so the caller never sees it as
                // its own traffic.
                if (message == null) {
                    // Known frame type that fails its contract: consumed, never PASS_THROUGH.
                    EmbedLogger.warn(
                        "Mission",
                        "← 'mission' frame unparseable (missing/empty mission_id) — consumed, bytes=${bytes.size}",
                    )
                    return PayloadDisposition.CONSUMED
                }
                EmbedLogger.info(
                    "Mission",
                    "← RECEIVED id=${message.missionId} steps=${message.steps.size} " +
                        "actions=${message.steps.map { it.action.ifEmpty { "?" } }} " +
                        "goalChars=${message.goal?.length ?: 0} bytes=${bytes.size}",
                )
                sink.run(message)
                return PayloadDisposition.CONSUMED
            }
        }
        // Unknown JSON: defer to the caller.
        return PayloadDisposition.PASS_THROUGH
    }

    /**
     * Wrap a `highlight` frame as a one-step INTERNAL mission (id `hl_<n>`) and route it
     * through [MissionSink.run]; a non-string `clear` of `true` cancels the previous
     * highlight via [MissionSink.cancel] instead.
     */
    private fun handleHighlight(root: JsonObject) {
        // Only a JSON boolean true counts. A string "true" or a missing `clear` starts a new
        // highlight instead.
        val clear = (root["clear"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"
        if (clear) {
            EmbedLogger.info("Mission", "highlight clear=true — cancelling ${lastHighlightId ?: "(no active highlight)"}")
            // lastHighlightId is not reset here, so a repeated clear cancels the same id again.
            lastHighlightId?.let { sink.cancel(it) }
            return
        }
        highlightCounter += 1
        val id = "hl_$highlightCounter"
        EmbedLogger.info("Mission", "highlight wrapped as 1-step internal mission id=$id")
        // A new highlight replaces the tracked id without cancelling the previous one. After hl_1
        // then hl_2, a clear cancels only hl_2.
        lastHighlightId = id
        val params = buildJsonObject {
            // Only a non-string `duration_ms` is carried over, unchanged.
            val duration = (root["duration_ms"] as? JsonPrimitive)?.takeIf { !it.isString }
            // A string such as "500" is dropped rather than converted.
            if (duration != null) put("duration_ms", duration)
        }
        val steps = listOf(
            MissionStep(
                action = "highlight",
                // The target is parsed from the highlight frame itself.
                target = MissionCodec.parseFindTarget(root),
                params = params,
            ),
        )
        sink.run(MissionMessage(missionId = id, steps = steps))
    }

    /**
     * Record a mission starting - adds [missionId] to [activeMissions] and emits it on
     * [missionPulse].
     */
    fun missionStarted(missionId: String) {
        // Set semantics: starting an id twice leaves a single entry, and finishing an unknown id
        // changes nothing.
        _activeMissions.update { it + missionId }
        // With no replay, a pulse emitted while nothing collects is lost. A collector more than 8
        // items behind also makes tryEmit return false, and that pulse is dropped.
        _missionPulse.tryEmit(missionId)
    }

    /** Remove [missionId] from [activeMissions]. */
    fun missionFinished(missionId: String) {
        _activeMissions.update { it - missionId }
    }

    /** Wipe the active set. */
    fun clearActiveMissions() {
        _activeMissions.value = emptySet()
    }

    companion object {
        /**
         * Maximum lossy-frame occupancy; past it the oldest lossy frame is dropped and
         * [droppedFrames] increments. Counts ONLY lossy frames.
         */
        private const val LOSSY_CAP = 32

        /**
         * Maximum guaranteed-frame occupancy. A guaranteed frame that finds the queue HERE
         * suspends until the pump drains one.
         */
        private const val GUARANTEED_CAP = 64

        /** Frame `type`s the overflow policy drops under pressure ([emit] `lossy`). */
        private val LOSSY_TYPES: Set<String> = setOf("ui_snapshot", "mission_phase")
    }
}
