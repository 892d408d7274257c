@file:JvmName("AgentStatusKt")

package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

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
