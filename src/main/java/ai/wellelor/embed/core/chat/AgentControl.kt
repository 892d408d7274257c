package ai.wellelor.embed.core.chat

import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Pure pause/resume helpers for the agent control RPC.
 *
 * While the chat tab shows a third-party chat panel, the agent is paused. Pause and resume are sent
 * as an [AGENT_CONTROL_RPC_METHOD] RPC.
 */

/** RPC method the SDK sends to pause/resume the agent. */
const val AGENT_CONTROL_RPC_METHOD = "agent_control"

/** The JSON payload body for an [AgentControlAction] RPC (e.g. `{"action":"pause"}`). Built by hand. */
fun agentControlPayload(action: AgentControlAction): String = """{"action":"${action.wire}"}"""

/**
 * Parses an `agent_control` RPC reply payload into the agent's paused state: `true` → paused,
 * `false` → resumed, `null` → unrecognised.
 *
 * Accepts a JSON object containing `"paused":true|false` or a bare status token
 * (`"paused"`/`"resumed"`, with or without surrounding quotes).
 */
fun parseAgentControlReply(raw: String?): Boolean? {
    // Lowercasing first lets `"Paused":TRUE` match; a null or blank reply yields null.
    val reply = raw?.trim()?.lowercase().orEmpty()
    if (reply.isEmpty()) return null
    // This is a plain substring check, so `"paused": true`, with a space after the colon, matches
    // neither check and ends up null.
    if (reply.contains("\"paused\":true")) return true
    if (reply.contains("\"paused\":false")) return false
    return when (reply) {
        "paused", "\"paused\"" -> true
        "resumed", "\"resumed\"" -> false
        else -> null
    }
}

/**
 * True when [url] is a hosted third-party chat panel, i.e. a non-blank remote `http(s)` page.
 */
fun isThirdPartyChatPanel(url: String?): Boolean {
    val trimmed = url?.trim().orEmpty()
    if (trimmed.isEmpty()) return false
    val lower = trimmed.lowercase()
    return lower.startsWith("https://") || lower.startsWith("http://")
}

/** Whether the agent should be paused: only on the chat tab while it shows a third-party chat panel (see [isThirdPartyChatPanel]). */
@EmbedInternalApi
fun shouldPauseAgent(tab: AvatarTab, chatPanelUrl: String?): Boolean =
    tab == AvatarTab.CHAT && isThirdPartyChatPanel(chatPanelUrl)
