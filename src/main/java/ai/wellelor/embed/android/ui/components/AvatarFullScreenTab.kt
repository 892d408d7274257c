/*
 * Picks what the full-screen avatar stage shows for the selected tab and forwards only the values
 * that tab's composable takes. The voice tab gets the name, status, connection state, colours and
 * config. The chat tab gets the transcript, gradient, bottom reserve and panel URL. The avatar tab
 * draws nothing.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.avatar.AgentStatus
import ai.wellelor.embed.core.avatar.AvatarTab
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * None of the parameters has a default, so callers supply every argument even when the chosen tab
 * ignores most of them.
 */
@Composable
internal fun AvatarFullScreenTab(
    tab: AvatarTab,
    agentName: String,
    status: AgentStatus,
    isConnected: Boolean,
    brandGradient: androidx.compose.ui.graphics.Brush,
    statusColor: Color,
    config: WidgetConfig,
    transcriptLines: List<LiveKitService.CaptionLine>,
    chatBottomReserve: Dp,
    chatPanelUrl: String?,
) {
    when (tab) {
        AvatarTab.VOICE -> AvatarVoiceTab(
            agentName = agentName,
            status = status,
            isConnected = isConnected,
            brandGradient = brandGradient,
            statusColor = statusColor,
            config = config,
        )
        // Empty box filling the stage; nothing is drawn over the avatar.
        AvatarTab.AVATAR -> Box(modifier = Modifier.fillMaxSize())
        // chatBottomReserve is passed on as bottomReserve, and chatPanelUrl is passed on
        // unchanged, including when it is null.
        AvatarTab.CHAT -> AvatarChatTab(
            transcriptLines = transcriptLines,
            brandGradient = brandGradient,
            bottomReserve = chatBottomReserve,
            chatPanelUrl = chatPanelUrl,
        )
    }
}
