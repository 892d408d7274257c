/*
 * Builds flat key-value maps and posts each one through EmbedEvent.instance under
 * EventKeys.ANALYTICS_DATA. Every map has an event_name key, and the other keys depend on which
 * helper built it. trackEvent and trackFormEvent also merge in a map the caller passes.
 */
package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.android.constants.EmbedEvents
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys

object AnalyticsController {
    fun trackError(message: String, source: String = "") {
        val eventData = mutableMapOf<String, String>(
            "event_name" to EmbedEvents.ERROR,
            "type" to EmbedEvents.TYPE_ERROR,
            "message" to message
        )
        // A blank source is left out, so the map then holds only event_name, type and message.
        if (source.isNotBlank()) {
            eventData["source"] = source
        }
        EmbedEvent.instance.event(EventKeys.ANALYTICS_DATA, eventData)
    }

    fun trackEvent(eventName: String, properties: Map<String, Any?>) {
        // Map plus lets the right side win on key clashes, so an event_name entry in properties
        // replaces eventName.
        EmbedEvent.instance.event(
            EventKeys.ANALYTICS_DATA,
            mapOf("event_name" to eventName) + properties
        )
    }

    /**
     * Coordinates and count are sent as strings; for example, (12.5f, 40f) with 3 clicks gives
     * "12.5", "40.0" and "3".
     */
    fun trackRageClick(
        elementId: String,
        coordinates: Pair<Float, Float>,
        clickCount: Int,
        elementType: String
    ) {
        EmbedEvent.instance.event(
            EventKeys.ANALYTICS_DATA,
            mapOf(
                "event_name" to EmbedEvents.RAGE_CLICK,
                "element_id" to elementId,
                "element_type" to elementType,
                "x" to coordinates.first.toString(),
                "y" to coordinates.second.toString(),
                "click_count" to clickCount.toString()
            )
        )
    }

    fun trackFormEvent(formId: String, eventType: String, formData: Map<String, Any?>) {
        EmbedEvent.instance.event(
            EventKeys.ANALYTICS_DATA,
            mapOf(
                "event_name" to EmbedEvents.FORM_EVENT,
                "form_id" to formId,
                "event_type" to eventType
            ) + formData
        )
    }
}
