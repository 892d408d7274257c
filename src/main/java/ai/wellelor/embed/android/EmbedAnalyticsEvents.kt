/*
 * Gathers the analytics event names as compile-time string constants, so each event has one
 * spelling that code can refer to by name.
 */
package ai.wellelor.embed.android

/**
 * Canonical analytics event names reported by the SDK.
 */
object EmbedAnalyticsEvents {
    /**
     * Each value is the name as reported, so editing a string renames that event.
     */
    const val GEN_TOOL_TRIGGERED = "gen_tool_triggered"
    const val POPUP_MESSAGE_VISIBLE = "popup_message_visible"
    const val AGENT_TAP_TO_OPEN = "agent_tap_to_open"
    const val AGENT_TAP_TO_CLOSE = "agent_tap_to_close"
    const val AGENT_VISIBLE = "agent_visible"
    const val AGENT_CONVERSATION_STARTED = "agent_conversation_started"
    const val AVATAR_MODE_OPENED = "avatar_mode_opened"
    const val RAGE_CLICK = "rage_click"
    const val MICROPHONE_PERMISSION_ALLOW = "microphone_permission_allow"
    const val FORM_EVENT = "form_event"
    const val ERROR = "error"
}
