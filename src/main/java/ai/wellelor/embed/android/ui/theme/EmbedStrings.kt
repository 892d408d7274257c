package ai.wellelor.embed.android.ui.theme

/**
 * Centralized string constants for the SDK's UI.
 */
object EmbedStrings {
    // ── Agent identity defaults ─────────────────────────────────────────────
    /** Used when no agent name is supplied. */
    const val DefaultAgentName: String = "Nova Assistant"
    /** Default agent kind shown beneath the name. */
    const val DefaultAgentType: String = "Onboarding Agent"

    // ── Pre-call / call button ──────────────────────────────────────────────
    const val DefaultButtonText: String = "Start Call"
    /**
     * Three ASCII dots, unlike the single ellipsis character in AvatarConnecting and
     * avatarVoiceStatusLine.
     */
    const val ConnectingText: String = "Connecting..."

    // ── Mic permission dialog ───────────────────────────────────────────────
    const val MicPermissionTitle: String = "Microphone Permission Required"
    /**
     * The message sends the user to Settings, so it reads correctly next to
     * MicPermissionSettingsButton but not as a plain request prompt.
     */
    const val MicPermissionMessage: String =
        "Microphone access is turned off for this app. To talk to the AI agent, enable the Microphone permission in Settings."
    const val MicPermissionOkButton: String = "OK"
    const val MicPermissionSettingsButton: String = "Open Settings"
    const val MicPermissionNotNowButton: String = "Not now"

    // ── Captions ────────────────────────────────────────────────────────────
    const val CaptionsButtonText: String = "CC"
    /**
     * Fixed label for the user's own lines; the agent side has its own name.
     */
    const val CaptionSpeakerYou: String = "You"

    // ── Words on icon buttons while their icon art is not loaded ────────────
    const val IconWordMute: String = "Mute"
    const val IconWordUnmute: String = "Unmute"
    const val IconWordEnd: String = "End"
    const val IconWordClose: String = "Close"
    const val IconWordCall: String = "Call"

    // ── Avatar mode panel ───────────────────────────────────────────────────
    const val AvatarConnecting: String = "Connecting avatar…"
    const val AvatarLiveLabel: String = "LIVE"
    const val AvatarVoiceModeLabel: String = "Voice mode"
    const val AvatarChatEmpty: String = "Your conversation will appear here."
    const val AvatarInputHint: String = "Ask me anything"

    /**
     * "[Name] is [state]…" status line; the state label is lowercased and the
     * sentence is terminated with an ellipsis.
     */
    fun avatarVoiceStatusLine(agentName: String, statusLabel: String): String =
        "$agentName is ${statusLabel.lowercase()}…"

    // ── Semantic content descriptions (accessibility) ───────────────────────
    const val SemanticAgentAvatar: String = "Agent avatar"
    /**
     * Mute and unmute are separate strings so a toggle can announce whichever action a tap will
     * perform.
     */
    const val SemanticMute: String = "Mute microphone"
    const val SemanticUnmute: String = "Unmute microphone"
    const val SemanticEndCall: String = "End call"
    const val SemanticStartCall: String = "Start call"
    const val SemanticClosePanel: String = "Close agent output"
    const val SemanticCollapse: String = "Close assistant"
    const val SemanticHideCaptions: String = "Hide captions"
    const val SemanticShowCaptions: String = "Show captions"
    /**
     * Open and minimize form a pair for the same avatar surface; keep their wording parallel.
     */
    const val SemanticOpenAvatarMode: String = "Open full-screen avatar"
    const val SemanticMinimizeAvatar: String = "Minimize avatar"
    const val SemanticAvatarTabs: String = "Avatar mode surface"
    const val SemanticAvatarLive: String = "Call is live"
    const val SemanticAvatarDisconnected: String = "Call disconnected"
    const val SemanticSendMessage: String = "Send message"
}
