/*
 * Fixed set of event kinds, each tied to its lowercase string value.
 */
package ai.wellelor.embed.core.events

enum class EventKeys(val value: String) {
    USER_DATA("user_data"),
    SCREEN_STATE("screen_state"),
    CUSTOM_EVENT("custom_event"),
    ANALYTICS_DATA("analytics_data"),
    WIDGET_TREE_SNAPSHOT("widget_tree_snapshot"),
    MEDIA_STATE("media_state");

    companion object {
        fun fromValue(value: String): EventKeys? {
            // Exact, case-sensitive linear match; an unknown string such as "User_Data" gives null
            // rather than throwing.
            return entries.firstOrNull { it.value == value }
        }
    }
}
