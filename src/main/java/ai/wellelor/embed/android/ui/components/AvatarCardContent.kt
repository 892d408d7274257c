/*
 * Renders one delivered avatar card through ServerCard and wires three callbacks: acknowledging
 * the render back to AvatarModeController, sending chat text over LiveKit, and closing the card's
 * panel. The whole subtree is keyed by the delivery sequence number, so a new delivery discards
 * the state remembered for the previous one.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.ui.cards.ServerCard
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.avatar.PanelInbound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

private class AvatarCardContent(
    private val delivery: AvatarModeController.CardDelivery,
    private val liveKitService: LiveKitService,
    private val configDelegate: State<WidgetConfig?>,
) {
    @Composable
    operator fun invoke() {
        key(delivery.seq) {
            val frame = delivery.frame
            val config = configDelegate.value
            // Remembered per delivery and service so ServerCard gets a stable callback across
            // recompositions; each call still builds a fresh acknowledge sender.
            val acknowledge =
                remember(delivery, liveKitService) {
                    {
                        AvatarModeController.acknowledgeRendered(delivery, AcknowledgeSendDataFunction(liveKitService))
                    }
                }
            val onSend =
                remember(liveKitService) {
                    { text: String ->
                        liveKitService.sendChatText(text, null)
                    }
                }
            // The close lambda targets the panel id of the delivery it was remembered with.
            val onClose =
                remember(delivery) {
                    {
                        AvatarModeController.onPanel(PanelInbound.Close(delivery.frame.panelId))
                    }
                }
            ServerCard(
                frame,
                config,
                acknowledge,
                onSend,
                onClose,
            )
        }
    }
}
