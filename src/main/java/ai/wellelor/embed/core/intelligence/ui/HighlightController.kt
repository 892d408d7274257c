/*
 * Publishes one highlighted rectangle as a `StateFlow` and clears it after a timeout launched on
 * the given scope. Each show cancels the pending timer and bumps a sequence number. The timer
 * clears only if its sequence is still current, so an older timeout never erases a newer
 * highlight.
 */
package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.intelligence.config.isHighlightingEnabled
import ai.wellelor.embed.core.intelligence.tree.Bounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

const val HIGHLIGHT_DEFAULT_DURATION_MS = 2200L

@EmbedInternalApi
class HighlightController(
    private val scope: CoroutineScope,
    private val defaultDurationMs: Long = HIGHLIGHT_DEFAULT_DURATION_MS,
) {
    private val _state = MutableStateFlow(HighlightState(bounds = null, seq = 0L))
    val state: StateFlow<HighlightState> = _state.asStateFlow()
    private var timer: Job? = null
    private var seq = 0L

    fun show(bounds: Bounds?, durationMs: Long?) {
        // Null bounds or disabled highlighting leave both the current state and the timer
        // untouched.
        if (bounds == null) return
        if (!isHighlightingEnabled()) return
        timer?.cancel()
        timer = null
        seq += 1
        _state.value = HighlightState(bounds = bounds, seq = seq)
        val effective = durationMs ?: defaultDurationMs
        // A zero or negative duration keeps the highlight until `clear` or the next show.
        if (effective <= 0) return
        val shown = seq
        timer = scope.launch {
            delay(effective)
            // Only clear if no newer highlight replaced this one meanwhile.
            if (_state.value.seq == shown) {
                _state.value = HighlightState(bounds = null, seq = shown)
            }
        }
    }

    fun clear() {
        timer?.cancel()
        timer = null
        if (_state.value.bounds != null) {
            // `seq` is kept, so the next show still moves to a higher number.
            _state.value = HighlightState(bounds = null, seq = _state.value.seq)
        }
    }

    /**
     * Only stops the timer; whatever the state holds stays published.
     */
    fun dispose() {
        timer?.cancel()
        timer = null
    }
}
