package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Runtime state for the avatar screen's status pill, derived locally by
 * [deriveAgentStatus]. Each state carries a display [label] and a dot colour.
 */
@EmbedInternalApi
public enum class AgentStatus(public val label: String, public val dotColorHex: String) {
    /**
     * Declaration order is not precedence; deriveAgentStatus decides which state wins. Each dot
     * colour is a '#'-prefixed six-digit hex string.
     */
    CONNECTING("Connecting", "#F5A623"),    // amber  — joining (incl. reconnect)
    LISTENING("Listening", "#35D07F"),      // green  — idle, awaiting user
    THINKING("Thinking", "#8B5CF6"),        // purple — agent busy, OR a calc panel shown
    SPEAKING("Speaking", "#3DA8FF"),        // blue   — agent speaking
    DISCONNECTED("Disconnected", "#E53935"),// red    — not in a call
}
