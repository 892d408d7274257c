/*
 * Turns a call's trigger mode, media mode, configured avatar surface, network state and dismissal
 * into one CallPlan, and decides when the co-pilot surface opens by itself. resolveCallPlan first
 * works out videoOn, then picks the surface, owner and tab from the trigger mode. workflowTab
 * supplies the tab only for workflow calls. The functions are pure, so the same inputs always give
 * the same plan.
 */
package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.avatar.AvatarSurface
import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public fun resolveCallPlan(
    agentTriggerMode: AgentTriggerMode,
    mediaMode: MediaMode,
    configuredSurface: AvatarSurface,
    networkAllowsVideo: Boolean,
    userDismissedAvatar: Boolean = false,
): CallPlan {
    // Video needs all three: VIDEO mode, no dismissal, and network permission.
    val videoOn = mediaMode == MediaMode.VIDEO && !userDismissedAvatar && networkAllowsVideo
    val surface = when (agentTriggerMode) {
        // Co-pilot shows the configured surface only while video is on; for example, AUDIO mode
        // gives NONE whatever surface is configured.
        AgentTriggerMode.CO_PILOT -> if (videoOn) configuredSurface else AvatarSurface.NONE
        // Workflow ignores configuredSurface and video state; only dismissal hides it.
        AgentTriggerMode.WORKFLOW -> if (userDismissedAvatar) AvatarSurface.NONE else AvatarSurface.FULL_PAGE
    }
    val owner = when (agentTriggerMode) {
        AgentTriggerMode.CO_PILOT -> UiComponentOwner.CLIENT_DIALOG
        AgentTriggerMode.WORKFLOW -> UiComponentOwner.WELLELOR_PANEL
    }
    val tab = when (agentTriggerMode) {
        // Co-pilot plans always carry a null tab.
        AgentTriggerMode.CO_PILOT -> null
        AgentTriggerMode.WORKFLOW -> workflowTab(mediaMode, videoOn)
    }
    return CallPlan(agentTriggerMode, surface, videoOn, owner, tab)
}

private fun workflowTab(mediaMode: MediaMode, videoOn: Boolean): AvatarTab = when (mediaMode) {
    MediaMode.CHAT -> AvatarTab.CHAT
    MediaMode.AUDIO -> AvatarTab.VOICE
    // VIDEO mode without video falls back to the voice tab.
    MediaMode.VIDEO -> if (videoOn) AvatarTab.AVATAR else AvatarTab.VOICE
}

/**
 * Auto-open needs all four conditions; any one failing keeps the co-pilot surface closed.
 */
@EmbedInternalApi
public fun shouldAutoOpenCoPilotSurface(
    usesCoPilotSurface: Boolean,
    isConnected: Boolean,
    hasVideoTrack: Boolean,
    userDismissed: Boolean,
): Boolean = usesCoPilotSurface && isConnected && hasVideoTrack && !userDismissed
