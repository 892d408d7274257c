package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** The Voice/Chat/Avatar tab-bar triad. */
@EmbedInternalApi
public enum class AvatarTab(public val label: String) {
    VOICE("Voice"),
    CHAT("Chat"),
    AVATAR("Avatar"),
    ;

    /**
     * Default is AVATAR, the last entry, not ordinal zero.
     */
    public companion object {
        /** The default tab. */
        public val default: AvatarTab = AVATAR
    }
}

/** The caption pill shows on every tab except [AvatarTab.CHAT]. */
@EmbedInternalApi
public fun showsCaptionPill(tab: AvatarTab): Boolean = tab != AvatarTab.CHAT
