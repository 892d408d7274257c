package ai.wellelor.embed.core.intelligence.config

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Holds the current [ResolvedActionConfig] and exposes it as a [StateFlow]
 * so observers can react when a backend-provided config is applied.
 */
class ActionConfigStore {
    /**
     * Starts at the defaults, so collectors always see a complete config before any backend
     * payload arrives.
     */
    private val _config = MutableStateFlow(DEFAULT_ACTION_CONFIG)
    val config: StateFlow<ResolvedActionConfig> = _config.asStateFlow()

    /** Snapshot of the current value. */
    fun current(): ResolvedActionConfig = _config.value

    /**
     * Applies a raw backend config object. Missing or invalid fields fall
     * back to [DEFAULT_ACTION_CONFIG]; a null object yields the defaults.
     */
    fun applyBackendConfig(json: JsonObject?) {
        // Replaces the whole config, so fields omitted from this payload revert to defaults
        // instead of keeping earlier backend values.
        _config.value = ActionConfigResolver.resolve(json)
    }

    /** Reverts to [DEFAULT_ACTION_CONFIG] and notifies observers. */
    fun reset() {
        // StateFlow drops equal values, so resetting while already at defaults emits nothing.
        _config.value = DEFAULT_ACTION_CONFIG
    }
}

/**
 * Process-scoped singleton, obtained as a top-level property import.
 */
val actionConfigStore = ActionConfigStore()
