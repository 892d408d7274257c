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
     * False for the default config, because the default media mode is AUDIO.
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
