/*
 * Defines agent event types, each paired with the string value it is matched by.
 */
package ai.wellelor.embed.core.events

enum class AgentEvent(val value: String) {
    AGENT_CONNECTED("agent_connected"),
    AGENT_DISCONNECTED("agent_disconnected"),
    POPUP_MESSAGE_VISIBLE("popup_message_visible");

    companion object {
        /**
         * Exact, case-sensitive match over all entries, so an unknown string gives null rather
         * than an exception.
         */
        fun fromValue(value: String): AgentEvent? = entries.find { it.value == value }
    }
}
