package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the lifecycle of one in-flight awakening. [start] is used for both the wake
 * ([AwakeningDirection.FORWARD]) and the reverse run ([AwakeningDirection.REVERSE]). A new [start]
 * cancels any in-flight run. Completion signals are derived from the timeline.
 *
 * ## Timeline (forward)
 *
 * - At `t = durationMs * AWAKENING_LANDED_FRACTION` → [AwakeningEvent.Landed].
 * - After [durationMs] → [AwakeningEvent.Done].
 *
 * A forward run may also fire [AwakeningEvent.Expand] after `deferredExpandMs`.
 *
 * ## Stale-emit gate ([emitIfCurrent])
 *
 * Every delayed completion re-checks [AwakeningState.requestId] immediately before emitting, so a
 * ticket superseded by a newer [start] never reports back.
 */
@EmbedInternalApi
public class AwakeningController(
    parentScope: CoroutineScope,
    private val onEvent: (AwakeningEvent) -> Unit = {},
) {

    // Supervisor child of the parent scope's job, so a failing run does not cancel the others.
    private val parentJob: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job])
    // The scope's job is parentJob, so dispose() cancels only this controller's runs and leaves
    // the parent scope alive, while the parent's dispatcher is still inherited.
    private val scope: CoroutineScope = CoroutineScope(parentScope.coroutineContext + parentJob)

    private val _state = MutableStateFlow(AwakeningState())
    public val state: StateFlow<AwakeningState> = _state.asStateFlow()

    private var nextId: Long = 0L
    private var current: Job? = null
    private var expandJob: Job? = null

    /** Launches an awakening; returns the ticket [AwakeningEvent]s are emitted against. */
    public fun start(
        durationMs: Long = awakeningForwardMs(),
        direction: AwakeningDirection = AwakeningDirection.FORWARD,
        deferredExpandMs: Long? = awakeningDeferredExpandMs(),
    ): Long {
        current?.cancel()
        expandJob?.cancel()
        val id = ++nextId
        // The state takes the new id before any job launches, so an older job's emitIfCurrent
        // already sees itself as stale.
        _state.value = AwakeningState(requestId = id, direction = direction, inFlight = true)

        // Deferred Expand: Forward only. `deferredExpandMs = null` launches nothing, so no
        // Expand ever fires.
        if (direction == AwakeningDirection.FORWARD && deferredExpandMs != null) {
            // This job is separate from the timeline and ignores durationMs, so if
            // deferredExpandMs exceeds durationMs, Expand arrives after Done for the same ticket.
            expandJob = scope.launch {
                delay(deferredExpandMs)
                emitIfCurrent(AwakeningEvent.Expand(id), id)
            }
        }

        current = scope.launch {
            // durationMs <= 0 -> skip straight to Done; Forward still emits Landed first.
            if (durationMs <= 0L) {
                if (direction == AwakeningDirection.FORWARD) {
                    emitIfCurrent(AwakeningEvent.Landed(id), id)
                }
                finish(id)
                return@launch
            }

            when (direction) {
                AwakeningDirection.FORWARD -> {
                    // With 2000 ms, Landed fires at 1900 and Done at 2000. toLong truncates, and
                    // the tail delay below absorbs the remainder so the total stays durationMs.
                    val landedAt = (durationMs * AWAKENING_LANDED_FRACTION).toLong()
                    delay(landedAt)
                    emitIfCurrent(AwakeningEvent.Landed(id), id)
                    // Wait out the remaining tail before Done.
                    delay(durationMs - landedAt)
                }
                AwakeningDirection.REVERSE -> {
                    // Reverse emits no Landed.
                    delay(durationMs)
                }
            }
            finish(id)
        }
        return id
    }

    // Emits Done for the ticket and clears the in-flight flag if the ticket is still current.
    private suspend fun finish(id: Long) {
        // Cancellation is only seen at suspension points. The zero-duration path never suspends,
        // so without this check a cancelled run could still emit Done.
        if (!coroutineContext[Job]!!.isActive) return
        emitIfCurrent(AwakeningEvent.Done(id), id)
        // The flag is cleared only for the current ticket, so a stale finish never clears a newer
        // run's inFlight.
        if (_state.value.requestId == id) _state.value = _state.value.copy(inFlight = false)
    }

    // Stale-emit gate: suppress the callback if the ticket is no longer current.
    private fun emitIfCurrent(event: AwakeningEvent, id: Long) {
        if (_state.value.requestId != id) return
        onEvent(event)
    }

    /** Cancels an in-flight awakening and clears the in-flight flag. */
    public fun cancelCurrent() {
        current?.cancel()
        expandJob?.cancel()
        expandJob = null
        current = null
        // requestId is left unchanged and no Done is emitted for the cancelled ticket.
        if (_state.value.inFlight) _state.value = _state.value.copy(inFlight = false)
    }

    /** Teardown: cancels the controller's scope. */
    public fun dispose() {
        scope.cancel()
    }
}

/**
 * Fraction of the forward duration at which [AwakeningEvent.Landed] fires
 * (`t = durationMs * 0.95`).
 */
internal const val AWAKENING_LANDED_FRACTION: Double = 0.95
