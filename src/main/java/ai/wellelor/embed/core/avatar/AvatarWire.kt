package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Screen-event wire builders (`type:'screen'` / `type:'panel_rendered'`).
 */
@EmbedInternalApi
public object AvatarWire {
    /** The avatar screen's screen name. */
    public const val SCREEN_AVATAR_MODE: String = "avatar_mode"

    /**
     * Canonical "opened" edge for [SCREEN_AVATAR_MODE]. [source] records WHICH
     * affordance opened the screen. Carries a wall-clock [timestampIso] and an
     * absolute epoch [epochMs]; [agentName] is added only when present.
     */
    public fun avatarModeOpened(
        source: AvatarOpenSource,
        timestampIso: String,
        epochMs: Long,
        agentName: String? = null,
    ): JsonObject =
        buildJsonObject {
            put("type", "screen")
            put("screen", SCREEN_AVATAR_MODE)
            put("event", "opened")
            put("source", source.wire)
            put("timestamp", timestampIso)
            // epochMs is written as a JSON number, while the timestamp stays a string.
            put("epochMs", epochMs)
            // With no agent name the key is omitted entirely, not written as JSON null.
            if (agentName != null) put("agentName", agentName)
        }

    /**
     * "Closed" edge for the host screen returned to, or `null` when [hostScreen]
     * is blank or is the avatar screen itself.
     */
    public fun returnedToHostScreen(hostScreen: String, timestampIso: String): JsonObject? =
        if (hostScreen.isBlank() || hostScreen == SCREEN_AVATAR_MODE) {
            // An unnamed host screen, or a return to the avatar screen itself, emits no closing
            // edge.
            null
        } else {
            buildJsonObject {
                put("type", "screen")
                put("screen", hostScreen)
                put("event", "closed")
                put("timestamp", timestampIso)
            }
        }

    /** The avatar screen was closed, tagged with the closing [source]. */
    public fun avatarClosed(source: AvatarCloseSource): JsonObject =
        buildJsonObject {
            put("type", "screen")
            // Here "screen" holds the event name rather than a host screen name, and unlike the
            // other edges no timestamp is attached.
            put("screen", "avatar_closed")
            put("event", "closed")
            put("source", source.wire)
        }

    /** `panel_rendered` event for [panelId]; `null` when the id is null or blank. */
    public fun panelRendered(panelId: String?): JsonObject? =
        if (panelId.isNullOrBlank()) {
            // Blank ids are rejected too, so an empty panel_id is never sent.
            null
        } else {
            buildJsonObject {
                put("type", "panel_rendered")
                put("panel_id", panelId)
            }
        }
}
