package ai.wellelor.embed.android.ui.cards

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.avatar.PanelInbound
import ai.wellelor.embed.core.cards.cardPayloadFromPanelRoot
import ai.wellelor.embed.core.cards.drawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * Draws the cards of an agent `panel` [frame] in [CardTheme], colored from [config]. [onRendered]
 * runs once, after the first frame with the cards drawn; a send-message action goes to
 * [onSendText] and a dismiss to [onClose]. A frame with nothing drawable shows and acknowledges
 * nothing.
 */
@Composable
fun ServerCard(
    frame: PanelInbound.Card,
    config: WidgetConfig?,
    onRendered: () -> Unit,
    onSendText: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Decoded once per root; blocks with nothing to show are dropped before drawing.
    val payload = remember(frame.root) { cardPayloadFromPanelRoot(frame.root).drawable() }
    if (payload.cards.isEmpty()) {
        EmbedLog.providerW("panel card has nothing to draw")
        return
    }
    val palette = config?.colorPalette
    val accent = palette?.grad1?.parseColor() ?: EmbedColors.DefaultAccent
    val brand = remember(palette) { Brush.linearGradient(listOf(accent, palette?.grad2?.parseColor() ?: accent)) }
    val onEvent: (CardEvent) -> Unit = { event ->
        when (event) {
            is CardEvent.SendMessage -> onSendText(event.message)
            is CardEvent.Dismiss -> onClose()
            // Other events have no receiver on the panel path; they are logged only.
            else -> EmbedLog.provider("card event ${event::class.simpleName} not handled")
        }
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CardSpacing().blockGap),
    ) {
        payload.cards.forEach { card ->
            // A card's own accent, when it parses, overrides the widget accent for that card.
            CardTheme(config, card.accent?.parseColor() ?: accent, brand, onEvent) {
                CardSurface(card, Modifier.fillMaxWidth())
            }
        }
    }
    LaunchedEffect(frame) {
        // Waits for the next frame, by which time the cards composed above have been drawn.
        withFrameNanos { }
        onRendered()
    }
}
