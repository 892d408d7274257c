/*
 * Announces the widget as opened through AvatarModeController, but only while the LiveKit state
 * reports a connection, passing the configured agent name and a sender that forwards data to the
 * service.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.core.api.models.WidgetConfig

import androidx.compose.runtime.State

private class AnnounceOpenedAction(
    private val liveKitService: LiveKitService,
    private val liveKitStateDelegate: State<LiveKitState>,
    private val configDelegate: State<WidgetConfig?>,
) {
    fun run() {
        // Both states are read at call time, so a null config gives a null agent name, and a
        // disconnected state skips the announcement.
        if (liveKitStateDelegate.value.isConnected) {
            AvatarModeController.announceOpened(
                configDelegate.value?.agentTextContent?.agentName,
                AnnounceSendDataFunction(liveKitService),
            )
        }
    }
}
