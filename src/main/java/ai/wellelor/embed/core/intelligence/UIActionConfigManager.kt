/*
 * Keeps the active UI action config in a state flow, built by merging an optional partial config
 * over the defaults, with decode failures and reset both falling back to the defaults.
 */
package ai.wellelor.embed.core.intelligence

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class UIActionConfigManager {
    private val _flow = MutableStateFlow(DEFAULT_UI_ACTION_CONFIG)
    /**
     * Reads and writes go straight to the flow, so each assignment emits to collectors.
     */
    private var resolved: ResolvedUIActionConfig
        get() = _flow.value
        set(v) { _flow.value = v }

    fun applyInitConfig(partial: UIActionConfig?) {
        resolved = if (partial == null) DEFAULT_UI_ACTION_CONFIG
        else DEFAULT_UI_ACTION_CONFIG.mergedWith(partial)
    }

    fun applyInitJson(element: JsonElement?) {
        val partial = element?.let {
            try {
                lenientJson.decodeFromJsonElement(UIActionConfig.serializer(), it)
            } catch (_: Exception) {
                // A failed decode becomes null, which replaces any earlier config with the plain
                // defaults.
                null
            }
        }
        applyInitConfig(partial)
    }

    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun reset() {
        resolved = DEFAULT_UI_ACTION_CONFIG
    }

    val flow: StateFlow<ResolvedUIActionConfig> get() = _flow

    fun get(): ResolvedUIActionConfig = resolved
}
