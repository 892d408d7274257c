/*
 * Checks event input before it is used, throwing IllegalArgumentException when a rule is broken: a
 * raw key string must match an EventKeys value, and analytics events must carry a usable
 * event_name.
 */
package ai.wellelor.embed.core.events

object EmbedValidators {
    fun validateEventKey(key: String) {
        if (EventKeys.fromValue(key) == null) {
            throw IllegalArgumentException(
                "Invalid event key: \"$key\". Must be one of: ${EventKeys.entries.joinToString { it.value }}"
            )
        }
    }

    fun validateAnalyticsEvent(key: EventKeys, data: Map<String, Any?>) {
        if (key == EventKeys.ANALYTICS_DATA) {
            // Because of toString and trim, a missing value or a whitespace-only one fails, while
            // a non-string such as 0 passes as "0".
            val eventName = data["event_name"]?.toString()?.trim()
            if (eventName.isNullOrBlank()) {
                throw IllegalArgumentException(
                    "Analytics events require a non-blank \"event_name\" field in the data payload."
                )
            }
        }
    }
}
