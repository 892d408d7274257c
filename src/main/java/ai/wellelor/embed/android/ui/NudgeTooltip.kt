/*
 * The nudge by the collapsed button. When the collapsed view's inactivity behaviour is "nudge", a
 * tooltip shows nudgeDelay seconds after the button comes up untouched, with the user's dynamic
 * popup text from the backend (or the configured tooltip message), and hides after collapsedTime
 * seconds. Showing it emits POPUP_MESSAGE_VISIBLE to the host and to analytics.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.EmbedAnalyticsEvents
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.core.api.models.CollapsedViewConfig
import ai.wellelor.embed.core.events.AgentEvent
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The nudge tooltip, timed while [active] (the collapsed button is showing). A blank [appUserId]
 * falls back to the stored one for the popup text.
 */
@Composable
internal fun NudgeTooltip(
    collapsedView: CollapsedViewConfig?,
    appUserId: String,
    active: Boolean,
    background: Brush,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(active, collapsedView, appUserId) {
        message = null
        if (!active || collapsedView?.inactivityBehavior != "nudge") return@LaunchedEffect
        delay((collapsedView.nudgeDelay ?: 0) * 1000L)
        val userId = appUserId.ifBlank { EmbedSDK.storedAppUserId() }
        val popup = EmbedSDK.apiClientOrNull()
            ?.takeIf { userId.isNotBlank() }
            ?.getPopupDescription(userId)
            ?.takeIf { it.success }
            ?.data
        val text = popup?.takeIf { it.isNotBlank() } ?: collapsedView.tooltipMessage ?: return@LaunchedEffect
        message = text
        EmbedEvent.instance.agentEvent.emit(AgentEvent.POPUP_MESSAGE_VISIBLE, mapOf("message" to text))
        EmbedEvent.instance.event(
            EventKeys.ANALYTICS_DATA,
            mapOf("event_name" to EmbedAnalyticsEvents.POPUP_MESSAGE_VISIBLE, "message" to text),
        )
        delay(collapsedView.collapsedTime?.let { it * 1000L } ?: EmbedDimensions.DefaultCollapsedTimeMs)
        message = null
    }

    val text = message ?: return
    Box(
        modifier
            .widthIn(max = EmbedDimensions.TooltipMaxWidth)
            .background(background, RoundedCornerShape(EmbedDimensions.TooltipCornerRadius))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(text, color = textColor, fontSize = EmbedDimensions.TooltipFontSize)
    }
}
