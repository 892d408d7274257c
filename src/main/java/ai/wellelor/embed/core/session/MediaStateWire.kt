/*
 * Works out which media mode a session really reports and builds the JSON frame that carries it.
 * Callers compute the mode with effectiveMediaMode and check it with shouldPublishMediaState
 * against the last mode sent. They send mediaStateFrame's output only when that check passes.
 */
package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Type value for the media-state wire frame. */
@EmbedInternalApi
const val MEDIA_STATE_FRAME_TYPE: String = "media_state"

/**
 * The result never upgrades the configured mode. VIDEO falls back to AUDIO when video is inactive,
 * or in CO_PILOT when the avatar is hidden. CHAT becomes AUDIO in CO_PILOT.
 */
@EmbedInternalApi
fun effectiveMediaMode(
    agentTriggerMode: AgentTriggerMode,
    configured: MediaMode,
    videoActive: Boolean,
    coPilotAvatarVisible: Boolean = true,
): MediaMode {
    return when (configured) {
        MediaMode.VIDEO -> if (videoActive && (agentTriggerMode != AgentTriggerMode.CO_PILOT || coPilotAvatarVisible)) {
            MediaMode.VIDEO
        } else {
            MediaMode.AUDIO
        }
        MediaMode.CHAT -> if (agentTriggerMode == AgentTriggerMode.CO_PILOT) MediaMode.AUDIO else MediaMode.CHAT
        MediaMode.AUDIO -> MediaMode.AUDIO
    }
}

@EmbedInternalApi
fun mediaStateFrame(mode: MediaMode): JsonObject = buildJsonObject {
    put("type", "media_state")
    put("current_media_mode", mode.wire)
}

/**
 * A null lastSent never equals a computed mode, so the first call returns true.
 */
@EmbedInternalApi
fun shouldPublishMediaState(computed: MediaMode, lastSent: MediaMode?, force: Boolean): Boolean =
    force || computed != lastSent
