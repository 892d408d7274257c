package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.protocol.MissionStatus
import ai.wellelor.embed.core.intelligence.protocol.MissionWire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Runs at most one mission at a time, in order.
 *
 * **Newest mission wins.** When a new mission arrives while one is active, the runner cancels the
 * active run and runs the new one; the superseded run ends without executing further.
 *
 * The new run waits for the previous run's coroutine to fully unwind ([tail]) before starting, so
 * two runs never overlap.
 *
 * A `cancel` for a mission that has not started yet (cancel frame overtakes its run frame) is
 * remembered as a pre-cancel and honoured when that run arrives.
 */
public class MissionRunner(
  private val scope: CoroutineScope,
  private val config: RunnerConfig = RunnerConfig(),
  /** Invoked with a mission id when its run is dispatched. */
  private val onMissionActive: ((String) -> Unit)? = null,
  /** Invoked with the mission id once its run has fully unwound: finished, cancelled, or superseded. */
  private val onMissionDone: ((String) -> Unit)? = null,
  /** Runs one mission, given its emit function and the run's [Canceller]. */
  private val execute: suspend (MissionMessage, (JsonObject) -> Unit, Canceller) -> Unit,
) {
  /** The currently executing mission + its canceller, if any. */
  private var active: RunHandle? = null

  /** Completes when the previous run's coroutine has fully unwound. New runs chain behind it. */
  private var tail: kotlinx.coroutines.Job? = null

  /**
   * Cancel requests for missions that have not *started* yet, keyed by missionId. Consumed when
   * [run] is first called for that mission (its drop is evaluated before any preemption). Bounded
   * so a host that cancels ids it never runs cannot grow this without limit: once past
   * [MAX_PENDING_CANCELS] the set is cleared before the next insert.
   */
  private val pendingCancels = LinkedHashSet<String>()

  /**
   * Cancels [missionId]. If it is the active run, its [Canceller] is cancelled. Otherwise it is
   * remembered in [pendingCancels] so it never runs.
   */
  public fun cancel(missionId: String) {
    // Read once so the id check and the cancel act on the same handle.
    val current = active
    if (current != null && current.missionId == missionId) {
      EmbedLogger.info("Mission", "cancel id=$missionId — aborting the ACTIVE run")
      // The handle stays in active until its own coroutine's finally clears it; an active id is
      // never added to pendingCancels.
      current.canceller.cancel()
      return
    }
    // Not active — treat as a pre-cancel so the mission never runs. Past the cap, the set is
    // cleared before inserting.
    if (pendingCancels.size <= MAX_PENDING_CANCELS) pendingCancels.add(missionId)
    else { pendingCancels.clear(); pendingCancels.add(missionId) }
    // The check is <=, so the set can reach MAX_PENDING_CANCELS + 1 (129) ids; the next cancel
    // empties it and leaves 1.
    EmbedLogger.info("Mission", "cancel id=$missionId — not active, remembered as pre-cancel " +
      "(pending=${pendingCancels.size})")
  }

  /**
   * Stops everything: aborts the ACTIVE run (its [Canceller] is cancelled) and forgets every
   * remembered pre-cancel.
   */
  public fun cancelAll() {
    EmbedLogger.info("Mission", "cancelAll — aborting active=${active?.missionId ?: "(none)"}, " +
      "dropping ${pendingCancels.size} pre-cancel(s)")
    // This only signals the run; active stays set until that run's finally clears it.
    active?.canceller?.cancel()
    pendingCancels.clear()
  }

  /** The number of remembered pre-cancels. */
  public val pendingCancelCount: Int get() = pendingCancels.size

  /** The id of the mission currently owning the UI, or null. */
  public fun getActiveMissionId(): String? = active?.missionId

  /**
   * Runs [mission] — **newest wins**: a new run cancels the active one, then waits for the previous
   * run to unwind before executing. A mission pre-cancelled through [cancel] is reported cancelled
   * and never runs; a highlight yields to an active mission.
   */
  public fun run(mission: MissionMessage, emit: (JsonObject) -> Unit,
                 /** What kind of run this is; a [RunKind.HIGHLIGHT] yields to an active mission. */
                 kind: RunKind = RunKind.MISSION): Job {
    // Pre-cancelled (its cancel frame overtook the run frame): never start it, report it cancelled.
    if (pendingCancels.remove(mission.missionId)) {
      EmbedLogger.info("Mission", "id=${mission.missionId} DROPPED — cancelled before it was ever " +
        "dispatched (pre-cancel consumed)")
      // A dropped mission gets no onMissionActive or onMissionDone call, and tail is left
      // unchanged.
      emit(MissionWire.status(mission.missionId, MissionStatus.CANCELLED, 0))
      return completedJob()
    }

    // Never interrupt a mission with a highlight: the highlight yields and emits nothing. Every
    // other combination preempts the active run.
    if (kind == RunKind.HIGHLIGHT && active?.kind == RunKind.MISSION) {
      // The pre-cancel check above runs first, so a pre-cancelled highlight still emits CANCELLED.
      EmbedLogger.info("Mission", "highlight id=${mission.missionId} YIELDS — mission " +
        "${active?.missionId} owns the UI (no emits)")
      return completedJob()
    }

    // Newest wins: supersede anything active (a mission, a step, or a highlight).
    active?.let {
      EmbedLogger.info("Mission", "id=${mission.missionId} PREEMPTS active ${it.kind.name.lowercase()} " +
        "id=${it.missionId} — newest wins")
    }
    // Cancelled before active is replaced, so the old run's finally sees active !== its handle and
    // leaves the new owner in place.
    active?.canceller?.cancel()

    val canceller = Canceller()
    val handle = RunHandle(mission.missionId, canceller, kind)
    // Set before launch so a cancel() that arrives before the coroutine starts finds this run as
    // active.
    active = handle
    EmbedLogger.info("Mission", "id=${mission.missionId} dispatched kind=${kind.name.lowercase()} " +
      "(waits for previous run's unwind: ${tail?.isActive == true})")
    onMissionActive?.invoke(mission.missionId)

    // Captured before tail is overwritten; each job joins only its predecessor, so queued runs
    // unwind strictly in order.
    val previous = tail
    val job = scope.launch {
      previous?.join() // one at a time — never overlap two runs
      try {
        // Checked again after the join: while this run waited, a newer run may have taken active,
        // or cancel() may have hit this canceller.
        if (active !== handle || canceller.isCancelled) {
          EmbedLogger.info("Mission", "id=${mission.missionId} superseded while queued — never " +
            "executed, reporting cancelled")
          emit(MissionWire.status(mission.missionId, MissionStatus.CANCELLED, 0))
          return@launch
        }
        // Only MissionAbortException is swallowed; any other exception still passes through the
        // finally and propagates.
        execute(mission, emit, canceller)
      } catch (e: MissionAbortException) {
        // Cancelled or superseded mid-run: the run simply ends.
      } finally {
        // Release ownership only if no newer run has taken it.
        if (active === handle) active = null
        // Called for every launched run, including runs that were superseded while queued and runs
        // that threw.
        onMissionDone?.invoke(mission.missionId)
        EmbedLogger.info("Mission", "id=${mission.missionId} run fully unwound")
      }
    }
    // tail always points at the most recently launched run.
    tail = job
    return job
  }

  /**
   * Returns a job that is already complete, for the pre-cancelled and highlight-yield paths, which
   * return without scheduling anything.
   */
  private fun completedJob(): Job = kotlinx.coroutines.Job().apply { complete() }

}

/** Bounds the pre-cancel set so an id flood cannot grow memory without limit. */
public const val MAX_PENDING_CANCELS: Int = 128
