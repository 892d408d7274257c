/*
 * Draws the expanded widget card and keeps it in step with the call state passed in. The pill's
 * content is chosen from LiveKitState and isStarting: idle shows the call button, connecting
 * disables it and swaps its label, and connected shows the timer, waveform and in-call controls. A
 * transcript payload shows in a bubble and is cleared through onClearTranscription, either by its
 * close button or after a timed wait in a LaunchedEffect. Colours and corner radius come from the
 * parameters or the optional WidgetConfig palette, with theme defaults as fallback.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.constants.IconUrls
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.AudioWaveform
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.android.ui.theme.EmbedStrings
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.android.utils.formatDuration
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The expanded call card: a pill with the avatar, the agent name over its type (the last connect
 * error after a failed dial; the call timer and waveform once connected), the call button or the in-call mic / captions / end controls, and
 * the close button. The agent's transcript bubble and, while captions are on, the latest caption
 * sit above the pill.
 */
@Composable
fun ExpandedCard(
    agentName: String,
    agentType: String,
    buttonText: String,
    gradient: Brush,
    grad1: Color,
    cardBorderColor: Color?,
    buttonColor: Color?,
    buttonTextColor: Color,
    cardTextColor: Color,
    viewCloseDelayMs: Long,
    state: LiveKitState,
    isStarting: Boolean,
    dataTranscription: LiveKitService.DataTranscriptionPayload?,
    latestCaption: LiveKitService.CaptionLine?,
    captionsEnabled: Boolean,
    tooltipGradient: Brush,
    tooltipTextColor: Color,
    callSeconds: Int,
    config: WidgetConfig?,
    expandedWidthFraction: Float,
    onCallClick: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleCaptions: () -> Unit,
    onEndCall: () -> Unit,
    onCollapse: () -> Unit,
    onClearTranscription: () -> Unit,
) {
    // Each new payload restarts the wait; the payload's own delay wins, and viewCloseDelayMs
    // applies when it carries none.
    LaunchedEffect(dataTranscription) {
        // A null payload restarts the effect too, but the effect then just ends, so clearing the
        // bubble leaves no timer running.
        if (dataTranscription != null) {
            // For example, a payload with delay 3000 closes after 3000 ms; one with delay 0 or
            // below waits viewCloseDelayMs, say 5000 ms, instead.
            delay(dataTranscription.delay.takeIf { it > 0 } ?: viewCloseDelayMs)
            onClearTranscription()
        }
    }

    val palette = config?.colorPalette
    // The palette's borderRadius is taken as dp; with no config, palette or radius the default
    // card corner is used. The same shape clips and borders the pill and shapes the call button.
    val cardShape = RoundedCornerShape(palette?.borderRadius?.dp ?: EmbedDimensions.ExpandedCardCornerRadius)
    // Either flag counts as connecting: isStarting from the caller or isConnecting from the call
    // state.
    val connecting = isStarting || state.isConnecting

    // End alignment keeps the tooltip and bubble, which can be narrower than the pill, flush with
    // the pill's right edge.
    Column(
        modifier = Modifier.fillMaxWidth(expandedWidthFraction),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Caption tooltip: the speaker is "You" for the user's own lines, else the agent.
        if (captionsEnabled && latestCaption != null) {
            Box(
                Modifier
                    .widthIn(max = EmbedDimensions.TooltipMaxWidth)
                    .background(tooltipGradient, RoundedCornerShape(EmbedDimensions.TooltipCornerRadius))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Example: a user line with text Hi renders as the CaptionSpeakerYou string, a
                // colon and Hi; an agent line uses agentName in its place.
                val speaker = if (latestCaption.isUser) EmbedStrings.CaptionSpeakerYou else agentName
                Text(
                    text = "$speaker: ${latestCaption.text}",
                    color = tooltipTextColor,
                    fontSize = EmbedDimensions.TooltipFontSize,
                )
            }
        }

        // Transcript bubble with the agent's lines; it closes by itself or through its button.
        if (dataTranscription != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(gradient, RoundedCornerShape(EmbedDimensions.AvatarBubbleCorner))
                    .padding(
                        horizontal = EmbedDimensions.AvatarBubblePaddingH,
                        vertical = EmbedDimensions.AvatarBubblePaddingV,
                    ),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    // Each list entry becomes its own Text line; an empty list leaves only the
                    // close button in the bubble.
                    dataTranscription.list.forEach { line -> Text(line, color = buttonTextColor) }
                }
                // The close button calls the same onClearTranscription as the timed wait, so both
                // routes close the bubble the same way.
                SmallCircleButton(
                    iconUrl = IconUrls.CLOSE,
                    backgroundColor = EmbedColors.PanelBackground,
                    contentDesc = EmbedStrings.SemanticClosePanel,
                    onClick = onClearTranscription,
                )
            }
        }

        // Clip comes before background so the fill follows the card shape; the border is added
        // only when cardBorderColor is given, and the background falls back to the theme surface
        // when the palette yields no colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(min = EmbedDimensions.ExpandedCardMinWidth)
                .clip(cardShape)
                .background(palette?.backgroundColor?.parseColor() ?: MaterialTheme.colorScheme.surface)
                .then(if (cardBorderColor != null) Modifier.border(1.dp, cardBorderColor, cardShape) else Modifier)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The avatar circle paints the gradient behind AvatarContent, so the gradient shows
            // wherever the avatar content does not cover it.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(gradient)
                    .semantics { contentDescription = EmbedStrings.SemanticAgentAvatar },
            ) {
                AvatarContent(config)
            }

            Column(Modifier.weight(1f)) {
                Text(
                    text = agentName,
                    color = cardTextColor,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Connected shows the formatted call time beside a waveform that is active only
                // while the mic is on; any other state shows a status line instead.
                if (state.isConnected) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatDuration(callSeconds), color = cardTextColor, style = MaterialTheme.typography.labelMedium)
                        AudioWaveform(
                            modifier = Modifier.padding(start = 6.dp).size(width = 38.dp, height = 25.dp),
                            barColor = grad1,
                            isActive = state.isMicEnabled,
                        )
                    }
                } else {
                    // A failed connect leaves its message in the state until the next dial.
                    val error = state.errorMessage?.takeIf { !connecting }
                    // Example: after a failed dial errorMessage holds text and it shows in the
                    // offline colour; on the next tap connecting turns true, the error is dropped
                    // and agentType shows again in the dimmed card colour.
                    Text(
                        text = error ?: agentType,
                        color = if (error != null) EmbedColors.AvatarLiveDotOffline else cardTextColor.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            if (state.isConnected) {
                // Icon and description follow the current mic state: with the mic on, the button
                // shows MIC_ON and is described as mute, the action a tap performs.
                val micOn = state.isMicEnabled
                SmallCircleButton(
                    iconUrl = if (micOn) IconUrls.MIC_ON else IconUrls.MIC_OFF,
                    backgroundColor = if (micOn) EmbedColors.MicButtonBackground else EmbedColors.MicActiveBackground,
                    contentDesc = if (micOn) EmbedStrings.SemanticMute else EmbedStrings.SemanticUnmute,
                    onClick = onToggleMic,
                )
                // The captions toggle is a plain Box, filled with grad1 while captions are on and
                // grey while they are off; its description names the action the next tap takes.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (captionsEnabled) grad1 else EmbedColors.CaptionsOffGrey)
                        .clickable(onClick = onToggleCaptions)
                        .semantics {
                            contentDescription =
                                if (captionsEnabled) EmbedStrings.SemanticHideCaptions else EmbedStrings.SemanticShowCaptions
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(EmbedStrings.CaptionsButtonText, color = buttonTextColor, fontWeight = FontWeight.Bold)
                }
                // End call is reachable only while connected, since these three controls sit in
                // the isConnected branch.
                SmallCircleButton(
                    iconUrl = IconUrls.END_CALL,
                    backgroundColor = EmbedColors.AvatarEndCallFill,
                    contentDesc = EmbedStrings.SemanticEndCall,
                    onClick = onEndCall,
                )
            } else {
                // Disabled while connecting, so a second tap cannot start a second call.
                Box(
                    Modifier
                        .clip(cardShape)
                        .background(buttonColor ?: grad1)
                        .clickable(enabled = !connecting, onClick = onCallClick)
                        .semantics { contentDescription = EmbedStrings.SemanticStartCall }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // While connecting the label switches to ConnectingText instead of buttonText;
                    // the fill uses buttonColor, or grad1 when none is given.
                    Text(
                        text = if (connecting) EmbedStrings.ConnectingText else buttonText,
                        color = buttonTextColor,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }

            // Collapse sits outside the state branches, so it shows in every state, including
            // during a call.
            SmallCircleButton(
                iconUrl = IconUrls.CLOSE,
                backgroundColor = EmbedColors.PanelBackground,
                contentDesc = EmbedStrings.SemanticCollapse,
                onClick = onCollapse,
            )
        }
    }
}
