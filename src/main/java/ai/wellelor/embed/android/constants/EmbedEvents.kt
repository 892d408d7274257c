/*
 * Shared string values for analytics events and error types; AnalyticsController sends ERROR,
 * RAGE_CLICK and FORM_EVENT as event_name and TYPE_ERROR as type.
 */
package ai.wellelor.embed.android.constants

object EmbedEvents {
    // Tool Events
    const val GEN_TOOL_TRIGGERED = "gen_tool_triggered"
    
    // UI Interaction Events
    const val POPUP_MESSAGE_VISIBLE = "popup_message_visible"
    const val AGENT_TAP_TO_OPEN = "agent_tap_to_open"
    const val AGENT_TAP_TO_CLOSE = "agent_tap_to_close"
    const val AGENT_VISIBLE = "agent_visible"
    
    // Conversation Events
    const val AGENT_CONVERSATION_STARTED = "agent_conversation_started"
    const val AVATAR_MODE_OPENED = "avatar_mode_opened"
    
    // Tracking Events
    const val RAGE_CLICK = "rage_click"
    const val MICROPHONE_PERMISSION_ALLOW = "microphone_permission_allow"
    /**
     * Sent by trackFormEvent together with form_id and event_type.
     */
    const val FORM_EVENT = "form_event"
    const val ERROR = "error"
    
    // Error Types
    const val ERROR_MIC_PERMISSION_DENIED = "microphone_permission_denied"
    /**
     * Unlike the snake_case names above, this capitalized value is sent in the type field, not as
     * event_name.
     */
    const val TYPE_ERROR = "Error"
}
