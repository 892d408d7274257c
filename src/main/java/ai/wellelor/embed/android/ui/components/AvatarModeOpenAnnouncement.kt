/*
 * Tells the controller that avatar mode opened, sending through LiveKit's sendData, but only while
 * LiveKit reports a connection.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.runtime.State

suspend fun announceAvatarOpened(
    liveKitService: LiveKitService,
    liveKitState: State<LiveKitState>,
    configState: State<WidgetConfig?>
) {
    if (!liveKitState.value.isConnected) return
    // A null config or missing text content yields a null agent name, which is still passed on.
    val agentName = configState.value?.agentTextContent?.agentName
    AvatarModeController.announceOpened(
        agentName = agentName,
        transport = liveKitService::sendData
    )
}
