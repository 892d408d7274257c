/*
 * Renders one server-delivered card in avatar mode and wires its callbacks back to the controller
 * and LiveKit. The rendered acknowledgement goes through the controller with LiveKit's sendData as
 * transport. Typed text goes out as chat with no second argument, and closing sends a panel Close
 * for this card's panelId.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.controllers.AvatarModeController.CardDelivery
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.ui.cards.ServerCard
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.avatar.PanelInbound
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

@Composable
internal fun AvatarModeDeliveryContent(
    delivery: CardDelivery,
    liveKitService: LiveKitService,
    configState: State<WidgetConfig?>
) {
    // Keyed by the delivery sequence so each new card gets its own group.
    key(delivery.seq) {
        val frame: PanelInbound.Card = delivery.frame
        val panelConfig = configState.value
        // Each lambda is remembered with its captured inputs as keys, so ServerCard keeps the same
        // callbacks across recompositions and gets fresh ones only when the delivery or service
        // changes.
        val onRendered = remember(delivery, liveKitService) {
            {
                AvatarModeController.acknowledgeRendered(
                    delivery = delivery,
                    transport = liveKitService::sendData
                )
            }
        }
        val onSendText = remember(liveKitService) {
            { text: String -> liveKitService.sendChatText(text, null) }
        }
        val onClose = remember(delivery) {
            { AvatarModeController.onPanel(PanelInbound.Close(delivery.frame.panelId)) }
        }
        ServerCard(
            frame = frame,
            config = panelConfig,
            onRendered = onRendered,
            onSendText = onSendText,
            onClose = onClose
        )
    }
}
