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

/**
 * Pure derivation of [AgentStatus]. Connecting (or reconnecting) wins over every
 * other flag; outside a call the status is [AgentStatus.DISCONNECTED].
 */
 @EmbedInternalApi
public fun deriveAgentStatus(
    isReconnecting: Boolean,
    isConnecting: Boolean,
    isCallActive: Boolean,
    isAgentSpeaking: Boolean,
    isAgentBusy: Boolean,
    hasActiveCalcPanel: Boolean,
): AgentStatus = when {
    // Checked before the call flag, so a reconnect mid-call still shows Connecting rather than
    // Listening.
    isReconnecting || isConnecting -> AgentStatus.CONNECTING
    !isCallActive -> AgentStatus.DISCONNECTED
    // Speaking outranks busy, so an agent speaking with a calc panel open shows Speaking.
    isAgentSpeaking -> AgentStatus.SPEAKING
    isAgentBusy || hasActiveCalcPanel -> AgentStatus.THINKING
    else -> AgentStatus.LISTENING
}
