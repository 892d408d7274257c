package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.core.session.VideoGate
import ai.wellelor.embed.core.session.mapQuality
import ai.wellelor.embed.core.session.stepVideoGate

/**
 * Bridge from raw LiveKit **link quality** to downlink video control.
 *
 * Each [tick] reads the current quality, maps it to a network speed, steps the
 * [VideoGate] via [stepVideoGate] and hands the resulting open/closed state,
 * with a reason, to `applyVideoWanted`.
 *
 * The gate starts **open**.
 */
class NetworkVideoGateDriver(
    private val quality: () -> String?,
    private val applyVideoWanted: (wanted: Boolean, reason: String) -> Unit,
    private val promoteAfterMs: Long = 10_000L,
    private val log: (String) -> Unit = {},
) {
    private var gate: VideoGate = VideoGate(open = true)

    /** The current desired video-in state. */
    val isOpen: Boolean get() = gate.open

    // Last raw quality actually logged — log on change, not every sample.
    private var lastLoggedQuality: String? = null

    /**
     * One sample: read the current quality, step the gate, and re-assert the
     * desired state through `applyVideoWanted`.
     *
     * [elapsedMs] defaults to the fixed [VIDEO_GATE_TICK_MS]; a caller can pass
     * its own tick spacing.
     */
    fun tick(elapsedMs: Long = VIDEO_GATE_TICK_MS) {
        // The previous gate is kept so reasonFor can tell an edge from a steady state after the
        // step.
        val previous = gate
        val quality = quality()
        val sample = mapQuality(quality)
        gate = stepVideoGate(
            previous,
            sample,
            elapsedMs,
            promoteAfterMs,
        )
        // Logs only when the raw string changes, null included. Because lastLoggedQuality starts
        // null, a null quality on the first tick is not logged.
        if (quality != lastLoggedQuality) {
            lastLoggedQuality = quality
            val mapped = sample ?: "no information"
            log("link quality=$quality -> $mapped (gate ${if (gate.open) "open" else "closed"})")
        }
        // Called on every tick, even with no state change, so the desired state is re-asserted
        // each sample.
        applyVideoWanted(gate.open, reasonFor(previous, gate))
    }

    /** Reset to open and forget the last logged quality. */
    fun reset() {
        // Clearing the last logged quality makes the next non-null sample log again.
        gate = VideoGate(open = true)
        lastLoggedQuality = null
    }

    // Edges report a change, steady states report "ok" or "still degraded".
    private fun reasonFor(previous: VideoGate, next: VideoGate): String =
        when {
            previous.open && !next.open -> "network degraded"
            !previous.open && next.open -> "network recovered"
            next.open -> "network ok"
            else -> "network still degraded"
        }
}
