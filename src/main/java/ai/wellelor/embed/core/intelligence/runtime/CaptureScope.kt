package ai.wellelor.embed.core.intelligence.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground screen + capture-enabled state.
 */
public class CaptureScope {
    /** A point-in-time copy of the scope's two fields. */
    public data class State(val screen: String, val enabled: Boolean)

    /**
     * Until the first set, consumers see screen "unknown" with capture enabled.
     */
    private val state = MutableStateFlow(State(screen = "unknown", enabled = true))

    /** The current screen + enabled flag. */
    public val current: State get() = state.value

    /** StateFlow form for reactive consumers. */
    public val flow: StateFlow<State> get() = state.asStateFlow()

    /** Set the current screen + enabled flag; an empty screen keeps the previous one. */
    public fun set(screen: String, enabled: Boolean) {
        val prev = state.value
        // Only the screen falls back; enabled is always replaced. After set("Home", true), set("",
        // false) gives State("Home", false).
        val next = screen.ifEmpty { prev.screen }
        state.value = State(screen = next, enabled = enabled)
    }
}
