/*
 * Holds process-wide widget expansion and awakening flags as read-only state flows for observers.
 * expand and collapse change the flag only when it differs, fire an analytics event on a real
 * change, and tell the optional callback whether anything changed; the silent variants set the
 * flag directly with no event or callback.
 */
package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WidgetController {
    private val _isWidgetExpanded = MutableStateFlow(false)
    val isWidgetExpanded: StateFlow<Boolean> = _isWidgetExpanded.asStateFlow()

    private val _isAwakening = MutableStateFlow(false)
    val isAwakening: StateFlow<Boolean> = _isAwakening.asStateFlow()

    fun setAwakening(active: Boolean) { _isAwakening.value = active }

    fun expand(onResult: ((Boolean) -> Unit)? = null) {
        // Already expanded: the callback gets false and no analytics event fires, so repeated taps
        // never log twice.
        if (_isWidgetExpanded.value) {
            onResult?.invoke(false)
            return
        }
        _isWidgetExpanded.value = true
        EmbedEvent.instance.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to "agent_tap_to_open"))
        onResult?.invoke(true)
    }

    fun collapse(onResult: ((Boolean) -> Unit)? = null) {
        if (!_isWidgetExpanded.value) {
            onResult?.invoke(false)
            return
        }
        _isWidgetExpanded.value = false
        EmbedEvent.instance.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to "agent_tap_to_close"))
        onResult?.invoke(true)
    }

    /** Collapse without firing analytics. */
    fun collapseSilently() { _isWidgetExpanded.value = false }

    /** Expand without firing analytics. */
    fun expandSilently() { _isWidgetExpanded.value = true }
}
