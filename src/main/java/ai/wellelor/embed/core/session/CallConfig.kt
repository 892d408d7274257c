/*
 * Turns three optional raw strings into a CallConfig. Each string is normalised and matched
 * against fixed spellings. Any value that is null, blank or unrecognised falls back to the
 * matching field of CallConfig.default, which is co-pilot, audio and full page. The config's
 * derived flags are then read from the parsed enums.
 */
package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.avatar.AvatarSurface
import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public data class CallConfig(
    val agentTriggerMode: AgentTriggerMode,
    val mediaMode: MediaMode,
    val configuredSurface: AvatarSurface,
) {
    val isCoPilot: Boolean get() = agentTriggerMode == AgentTriggerMode.CO_PILOT
    /**
     * True only for co-pilot mode with VIDEO media, so the default config, which uses AUDIO, gives
     * false.
     */
    val usesCoPilotSurface: Boolean get() = isCoPilot && wantsVideo
    val wantsVideo: Boolean get() = mediaMode == MediaMode.VIDEO

    public companion object {
        public val default: CallConfig = CallConfig(
            agentTriggerMode = AgentTriggerMode.CO_PILOT,
            mediaMode = MediaMode.AUDIO,
            configuredSurface = AvatarSurface.FULL_PAGE,
        )
    }
}

@EmbedInternalApi
public fun readCallConfig(
    agentTriggerMode: String?,
    mediaMode: String?,
    avatarSurface: String?,
): CallConfig = CallConfig(
    agentTriggerMode = parseAgentTriggerMode(agentTriggerMode) ?: CallConfig.default.agentTriggerMode,
    mediaMode = parseMediaMode(mediaMode) ?: CallConfig.default.mediaMode,
    configuredSurface = parseAvatarSurface(avatarSurface) ?: CallConfig.default.configuredSurface,
)

@EmbedInternalApi
public fun parseAgentTriggerMode(raw: String?): AgentTriggerMode? = when (normalise(raw)) {
    "copilot" -> AgentTriggerMode.CO_PILOT
    "workflow" -> AgentTriggerMode.WORKFLOW
    else -> null
}

/**
 * "voice" and "avatar" are accepted as aliases for AUDIO and VIDEO.
 */
@EmbedInternalApi
public fun parseMediaMode(raw: String?): MediaMode? = when (normalise(raw)) {
    "chat" -> MediaMode.CHAT
    "audio", "voice" -> MediaMode.AUDIO
    "video", "avatar" -> MediaMode.VIDEO
    else -> null
}

@EmbedInternalApi
public fun parseAvatarSurface(raw: String?): AvatarSurface? = when (normalise(raw)) {
    "full", "fullpage" -> AvatarSurface.FULL_PAGE
    "compact" -> AvatarSurface.COMPACT
    else -> null
}

/**
 * Trims, lowercases and drops every non-letter, non-digit character, so " Full-Page " and
 * "FULL_PAGE" both become "fullpage". A string left empty becomes null, which sends the caller to
 * its default.
 */
private fun normalise(raw: String?): String? =
    raw?.trim()?.lowercase()?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotEmpty() }
