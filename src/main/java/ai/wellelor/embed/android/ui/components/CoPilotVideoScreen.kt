/*
 * Renders the full-screen Co-Pilot view of a call: a black backdrop, the agent's video stage, a
 * top bar with the agent name and a minimise control, and an optional caption pill at the bottom.
 * The widget config is read from EmbedSDK as Compose state, so the stage recomposes when the
 * config changes.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.livekit.android.room.track.VideoTrack

/**
 * Co-Pilot surface: the agent's video full screen with its name, a minimise button and, when
 * [captionsEnabled], the latest caption. Until [avatarTrack] arrives the connecting ring shows in
 * [accentColor]. Touches that reach no control are consumed.
 */
@Composable
internal fun CoPilotVideoScreen(
    avatarTrack: VideoTrack?,
    liveKitService: LiveKitService,
    agentName: String,
    latestCaption: LiveKitService.CaptionLine?,
    captionsEnabled: Boolean,
    accentColor: Color,
    onClose: () -> Unit,
) {
    // The avatar placeholder shows the configured agent's art and name.
    val config by EmbedSDK.widgetConfig.collectAsState()
    // Children of a Box are stacked in order, so the gesture catcher comes first and lies under
    // the stage, the top bar and the caption; those later layers get touches before it does.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.matchParentSize().pointerInput(Unit) { awaitEachGestureSilently() })
        AvatarStage(true, avatarTrack, liveKitService, config, accentColor)
        Row(
            Modifier.fillMaxWidth().statusBarsPadding()
                .padding(top = EmbedDimensions.AvatarTopBarTopGap)
                .padding(horizontal = EmbedDimensions.AvatarTopBarSidePadding)
                .height(EmbedDimensions.AvatarTopBarRowHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all the width the minimise button leaves, which pushes the
            // button to the right edge; a long name stays on one line.
            Text(agentName, Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            MinimizeButton(onClose)
        }
        // Both the toggle and a caption are needed: with captions on but no caption yet, nothing
        // is drawn at the bottom.
        if (captionsEnabled) {
            latestCaption?.let {
                CaptionPill(
                    it, agentName,
                    Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = EmbedDimensions.AvatarBottomBarGap),
                )
            }
        }
    }
}
