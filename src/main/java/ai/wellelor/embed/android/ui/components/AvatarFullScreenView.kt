/*
 * Composes the full-screen avatar call as layers stacked in one Box, where later siblings draw on
 * top and get touches first. The order is a touch-swallowing layer, the video stage and bottom
 * scrim, the selected tab's content, the top bar, and then the bottom column of caption, card and
 * controls. Colors come from the widget palette with fixed fallbacks. One brand gradient is shared
 * by the voice orb ring, the agent chat bubbles and the send button. The caller owns tab, mic,
 * caption and transcript state and receives every tap through a callback; the only state held here
 * is the chat input's draft.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.constants.IconUrls
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.ui.AudioWaveform
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.android.ui.theme.EmbedStrings
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.avatar.AgentStatus
import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.avatar.showsCaptionPill
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.livekit.android.room.track.VideoTrack

/**
 * Full-screen avatar surface: the avatar video (or its connecting ring) behind the Voice / Chat /
 * Avatar tabs, a top bar with the tab toggle, live pill and minimise button, and a bottom bar with
 * the caption, the server [card], mic, captions, text input and end-call controls. Touches that no
 * control takes are consumed, so they never reach the host screen underneath.
 */
@Composable
internal fun AvatarFullScreenView(
    agentName: String,
    status: AgentStatus,
    isConnected: Boolean,
    isMicOn: Boolean,
    captionsEnabled: Boolean,
    latestCaption: LiveKitService.CaptionLine?,
    transcriptLines: List<LiveKitService.CaptionLine>,
    avatarTrack: VideoTrack?,
    selectedTab: AvatarTab,
    onSelectTab: (AvatarTab) -> Unit,
    chatPanelUrl: String?,
    liveKitService: LiveKitService,
    widgetConfig: WidgetConfig?,
    onClose: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleCaptions: () -> Unit,
    onHangup: () -> Unit,
    onSendText: (String) -> Unit,
    card: (@Composable () -> Unit)?,
) {
    // A null config becomes a default WidgetConfig, so every helper below receives a non-null
    // config; its palette may still be null.
    val config = widgetConfig ?: WidgetConfig()
    val palette = config.colorPalette
    // parseColor yields null for a missing or unreadable value, so a null palette or an unparsable
    // grad1 both fall back to DefaultAccent.
    val accent = palette?.grad1?.parseColor() ?: EmbedColors.DefaultAccent
    // Keyed on the palette alone, which is enough because accent is derived from that same
    // palette. When grad2 is absent, the gradient runs from the accent to AvatarPillGlow rather
    // than staying a single color.
    val brandGradient = remember(palette) {
        Brush.linearGradient(listOf(accent, palette?.grad2?.parseColor() ?: EmbedColors.AvatarPillGlow))
    }
    // The status dot uses the status's own hex color, and falls back to the accent when that hex
    // does not parse.
    val statusColor = status.dotColorHex.parseColor() ?: accent
    val pillShape = RoundedCornerShape(EmbedDimensions.AvatarPillCorner)
    // This pill modifier is shared by the tab toggle and the live pill. Callers append padding
    // after it, so the padding sits inside the clipped, filled and bordered shape.
    val pill = Modifier.clip(pillShape).background(EmbedColors.AvatarPillFill).border(
        EmbedDimensions.AvatarPillBorderWidth,
        EmbedColors.AvatarPillBorder.copy(alpha = EmbedColors.AvatarPillBorderAlpha),
        pillShape,
    )

    Box(Modifier.fillMaxSize().background(EmbedColors.PanelBackground).semantics { contentDescription = EmbedStrings.SemanticAvatarTabs }) {
        // Under every control, so only touches that land on no control are swallowed.
        Box(Modifier.matchParentSize().pointerInput(Unit) { awaitAvatarFullScreenGesture(this) })

        // The video or connecting ring shows only on the Avatar tab, while the stage's top scrim
        // is always drawn. Placing the stage first keeps it beneath every later layer.
        AvatarStage(selectedTab == AvatarTab.AVATAR, avatarTrack, liveKitService, config, accent)
        // Drawn after the stage, so the bottom fade darkens the video behind the captions and
        // controls but stays under the tab content.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(EmbedDimensions.AvatarScrimBottomFraction)
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, EmbedColors.AvatarScrimBottomMid, EmbedColors.AvatarScrimBottomEnd)),
                ),
        )

        // Pushes the tab content below the status bar and the space kept for the top bar, so the
        // two never overlap.
        Box(Modifier.fillMaxSize().statusBarsPadding().padding(top = EmbedDimensions.AvatarTopBarReserve)) {
            AvatarFullScreenTab(
                tab = selectedTab,
                agentName = agentName,
                status = status,
                isConnected = isConnected,
                brandGradient = brandGradient,
                statusColor = statusColor,
                config = config,
                transcriptLines = transcriptLines,
                // The chat clears the bottom bar and the gap above it.
                chatBottomReserve = EmbedDimensions.AvatarBottomBarHeight + EmbedDimensions.AvatarBottomBarGap * 2,
                chatPanelUrl = chatPanelUrl,
            )
        }

        // Top bar: tab toggle, live pill, minimise.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding()
                .padding(top = EmbedDimensions.AvatarTopBarTopGap)
                .padding(horizontal = EmbedDimensions.AvatarTopBarSidePadding)
                .height(EmbedDimensions.AvatarTopBarRowHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(EmbedDimensions.AvatarTopBarGapWide),
        ) {
            val segmentShape = RoundedCornerShape(EmbedDimensions.AvatarSegmentedCorner)
            Row(pill.padding(EmbedDimensions.AvatarSegmentedInset)) {
                // One segment per AvatarTab entry, in declaration order. A tap only reports the
                // tab, and the highlight moves once the caller passes back a new selectedTab.
                AvatarTab.entries.forEach { tab ->
                    val selected = tab == selectedTab
                    Text(
                        tab.label,
                        Modifier.clip(segmentShape)
                            .background(if (selected) EmbedColors.AvatarTabSelectedFill else Color.Transparent)
                            .clickable { onSelectTab(tab) }
                            .padding(EmbedDimensions.AvatarSegmentPaddingH, EmbedDimensions.AvatarSegmentPaddingV),
                        color = if (selected) EmbedColors.AvatarTabSelectedText else Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The weighted spacer absorbs all free width, which pins the live pill and the
            // minimise button to the end of the row.
            Spacer(Modifier.weight(1f))
            Row(
                pill.padding(EmbedDimensions.AvatarLivePillPaddingH, EmbedDimensions.AvatarLivePillPaddingV).semantics {
                    // Screen readers hear live or disconnected even though the visible label may
                    // be the status text.
                    contentDescription = if (isConnected) EmbedStrings.SemanticAvatarLive else EmbedStrings.SemanticAvatarDisconnected
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    Modifier.size(EmbedDimensions.AvatarLiveDotSize).clip(CircleShape)
                        .background(if (isConnected) EmbedColors.AvatarLiveDotConnected else EmbedColors.AvatarLiveDotOffline),
                )
                // While disconnected, the pill shows the agent status label in place of the live
                // label, next to the offline dot color.
                Text(if (isConnected) EmbedStrings.AvatarLiveLabel else status.label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            MinimizeButton(onClose)
        }

        // Bottom: caption, card, controls.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .padding(top = EmbedDimensions.AvatarTopBarReserve, bottom = EmbedDimensions.AvatarBottomBarGap),
            verticalArrangement = Arrangement.spacedBy(EmbedDimensions.AvatarBottomBarGap, Alignment.Bottom),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A caption needs both the captions toggle and a tab that allows the pill. When
            // latestCaption is null, nothing is added, so the column loses no space.
            if (captionsEnabled && showsCaptionPill(selectedTab)) {
                latestCaption?.let { CaptionPill(it, agentName) }
            }
            // The weight has fill false, so a short card keeps its own height, and a tall card is
            // capped at whatever height the caption and controls leave.
            if (card != null) {
                // Takes what room is left above the controls, never more.
                Box(Modifier.weight(1f, fill = false).padding(horizontal = EmbedDimensions.AvatarChatSidePadding)) { card() }
            }
            // The fixed height here matches AvatarBottomBarHeight, which the chat tab's bottom
            // reserve is computed from above.
            Row(
                Modifier.fillMaxWidth().height(EmbedDimensions.AvatarBottomBarHeight).padding(horizontal = EmbedDimensions.AvatarBottomBarSidePadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EmbedDimensions.AvatarClusterGap),
            ) {
                SmallCircleButton(
                    if (isMicOn) IconUrls.MIC_ON else IconUrls.MIC_OFF,
                    if (isMicOn) EmbedColors.MicButtonBackground else EmbedColors.AvatarMicMuted,
                    if (isMicOn) EmbedStrings.SemanticMute else EmbedStrings.SemanticUnmute,
                    onToggleMic,
                )
                // Sized by the bar height on both axes, so the captions toggle is a circle as tall
                // as the bar. Its color and spoken label flip with captionsEnabled.
                Box(
                    Modifier.size(EmbedDimensions.AvatarBottomBarHeight).clip(CircleShape)
                        .background(if (captionsEnabled) EmbedColors.AvatarCaptionsActive else EmbedColors.CaptionsOffGrey)
                        .clickable(onClick = onToggleCaptions)
                        .semantics { contentDescription = if (captionsEnabled) EmbedStrings.SemanticHideCaptions else EmbedStrings.SemanticShowCaptions },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(EmbedStrings.CaptionsButtonText, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // The input takes all width left over after the fixed-size buttons and gaps.
                ChatInput(brandGradient, onSendText, Modifier.weight(1f))
                // The row's spacedBy adds AvatarClusterGap on each side of this spacer, so two
                // gaps are subtracted to make the total space before end-call equal
                // AvatarEndCallGap. For example, with a 24dp end gap and an 8dp cluster gap, the
                // spacer is 8dp and 8+8+8 gives 24dp.
                Spacer(Modifier.size(EmbedDimensions.AvatarEndCallGap - EmbedDimensions.AvatarClusterGap * 2))
                SmallCircleButton(IconUrls.END_CALL, EmbedColors.AvatarEndCallFill, EmbedStrings.SemanticEndCall, onHangup)
            }
        }
    }
}

/** The avatar's video, or its connecting ring until a track arrives (when [showAvatar]), under the top scrim. */
@Composable
internal fun BoxScope.AvatarStage(
    showAvatar: Boolean,
    avatarTrack: VideoTrack?,
    liveKitService: LiveKitService,
    config: WidgetConfig?,
    accent: Color,
) {
    if (showAvatar) {
        if (avatarTrack != null) {
            // Once a track exists, the video fills the whole box, whatever the track's own aspect
            // ratio.
            AvatarVideoRenderer(avatarTrack, liveKitService, Modifier.fillMaxSize())
        } else {
            // With no track yet, only the ring is shown, centered in the parent box through the
            // BoxScope receiver.
            ConnectingAvatar(config, accent, Modifier.align(Alignment.Center))
        }
    }
    // Always drawn, even when no video shows, so the top bar sits on a dark fade on every tab.
    Box(
        Modifier.fillMaxWidth().height(EmbedDimensions.AvatarScrimTopHeight)
            .background(Brush.verticalGradient(listOf(EmbedColors.AvatarScrimTop, Color.Transparent))),
    )
}

/** Round button that minimises the avatar surface. */
@Composable
internal fun MinimizeButton(onClose: () -> Unit) {
    // The click target is the whole circle, with the arrow icon centered inside it.
    Box(
        Modifier.size(EmbedDimensions.AvatarCircleButtonSize).clip(CircleShape).background(EmbedColors.AvatarPillFill).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.KeyboardArrowDown,
            EmbedStrings.SemanticMinimizeAvatar,
            Modifier.size(EmbedDimensions.AvatarCircleIconSize),
            tint = Color.White,
        )
    }
}

/** The spinning ring around the agent avatar, shown while no avatar video has arrived. */
@Composable
internal fun ConnectingAvatar(config: WidgetConfig?, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(contentAlignment = Alignment.Center) {
            // The ring and the avatar circle share one centered Box, so the smaller avatar sits
            // inside the spinning ring.
            CircularProgressIndicator(
                Modifier.size(EmbedDimensions.AvatarConnectingRingSize),
                color = accent,
                strokeWidth = EmbedDimensions.AvatarConnectingRingStroke,
            )
            // The avatar sits on the accent color at quarter alpha, so the circle stays visible
            // while AvatarContent loads or if it draws nothing.
            Box(Modifier.size(EmbedDimensions.AvatarConnectingAvatarSize).clip(CircleShape).background(accent.copy(alpha = 0.25f))) {
                AvatarContent(config)
            }
        }
        Text(EmbedStrings.AvatarConnecting, color = Color.White, fontSize = 14.sp)
    }
}

/** The latest caption line, prefixed by its speaker ("You" or the agent's name). */
@Composable
internal fun CaptionPill(line: LiveKitService.CaptionLine, agentName: String, modifier: Modifier = Modifier) {
    // User lines are labeled with the fixed "You" string, and agent lines with the agent's name
    // passed in.
    val speaker = if (line.isUser) EmbedStrings.CaptionSpeakerYou else agentName
    // The line is capped at three lines, so a long utterance is cut off rather than pushing the
    // controls down.
    Text(
        "$speaker: ${line.text}",
        modifier.padding(horizontal = EmbedDimensions.AvatarChatSidePadding).clip(RoundedCornerShape(EmbedDimensions.AvatarBubbleCorner))
            .background(EmbedColors.AvatarPillFill)
            .padding(EmbedDimensions.AvatarBubblePaddingH, EmbedDimensions.AvatarBubblePaddingV),
        color = Color.White,
        fontSize = 14.sp,
        maxLines = 3,
    )
}

/** Text input pill with a send button; the text is cleared once handed to [onSendText]. */
@Composable
private fun ChatInput(brandGradient: Brush, onSendText: (String) -> Unit, modifier: Modifier) {
    // rememberSaveable keeps a half-typed message across configuration changes such as rotation.
    var draft by rememberSaveable { mutableStateOf("") }
    // The keyboard's send action and the send button share this one lambda. A blank or
    // whitespace-only draft is neither sent nor cleared. Any other draft is sent as typed,
    // untrimmed, and then emptied.
    val send = {
        if (draft.isNotBlank()) {
            onSendText(draft)
            draft = ""
        }
    }
    val shape = RoundedCornerShape(EmbedDimensions.AvatarInputCorner)
    Row(
        modifier.fillMaxHeight().clip(shape).background(EmbedColors.AvatarInputFill).border(1.dp, EmbedColors.AvatarInputBorder, shape)
            .padding(start = EmbedDimensions.AvatarInputPaddingStart, end = EmbedDimensions.AvatarInputPaddingEnd)
            .padding(vertical = EmbedDimensions.AvatarInputPaddingV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint shows only for an empty draft, so a draft of just spaces hides the hint yet
            // still cannot be sent.
            if (draft.isEmpty()) Text(EmbedStrings.AvatarInputHint, color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
            // singleLine with ImeAction.Send makes the keyboard's action key submit the draft
            // instead of inserting a newline.
            BasicTextField(
                draft,
                { draft = it },
                Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
        }
        // The button is always clickable; the blank check inside send decides whether anything
        // happens.
        Box(
            Modifier.size(EmbedDimensions.AvatarSendButtonSize).clip(CircleShape).background(brandGradient)
                .clickable(onClick = send).semantics { contentDescription = EmbedStrings.SemanticSendMessage },
            contentAlignment = Alignment.Center,
        ) {
            // The icon's description is null because the enclosing Box already supplies the send
            // label to accessibility.
            Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp), tint = Color.White)
        }
    }
}

/** Voice tab: the breathing avatar orb, the agent's name and status line, and the waveform. */
@Composable
internal fun AvatarVoiceTab(
    agentName: String,
    status: AgentStatus,
    isConnected: Boolean,
    brandGradient: Brush,
    statusColor: Color,
    config: WidgetConfig,
) {
    // The orb breathes while the agent speaks and rests otherwise.
    val breath by rememberInfiniteTransition(label = "orb").animateFloat(
        1f, 1.06f, infiniteRepeatable(tween(EmbedDimensions.AvatarOrbPulseMs / 2), RepeatMode.Reverse), label = "breath",
    )
    // The orb breathes only while connected and speaking. Each half of the animation lasts
    // AvatarOrbPulseMs / 2, so one full grow-and-shrink cycle takes AvatarOrbPulseMs, and at any
    // other time the scale holds at 1.
    val speaking = isConnected && status == AgentStatus.SPEAKING
    Column(
        Modifier.fillMaxSize().padding(top = EmbedDimensions.AvatarVoiceTopGap),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(EmbedStrings.AvatarVoiceModeLabel, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        Spacer(Modifier.height(EmbedDimensions.AvatarVoiceTopGap))
        // Scaling is applied before the border, so the gradient ring and the orb inside it grow
        // together, by up to six percent.
        Box(
            Modifier.size(EmbedDimensions.AvatarOrbRingSize).scale(if (speaking) breath else 1f)
                .border(EmbedDimensions.AvatarOrbRingWidth, brandGradient, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(EmbedDimensions.AvatarOrbSize).clip(CircleShape).background(statusColor.copy(alpha = 0.2f))) {
                AvatarContent(config)
            }
        }
        Spacer(Modifier.height(EmbedDimensions.AvatarVoiceOrbGap))
        Text(agentName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(EmbedDimensions.AvatarVoiceLineGap))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(EmbedDimensions.AvatarLiveDotSize).clip(CircleShape).background(statusColor))
            Text(EmbedStrings.avatarVoiceStatusLine(agentName, status.label), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(EmbedDimensions.AvatarVoiceWaveGap))
        // The width fits the bars exactly: count bar widths plus one fewer gaps. For example, 5
        // bars of 4dp with 3dp gaps gives 20 + 12 = 32dp.
        AudioWaveform(
            Modifier.size(
                EmbedDimensions.AvatarWaveBarWidth * EmbedDimensions.AvatarWaveBarCount +
                    EmbedDimensions.AvatarWaveBarGap * (EmbedDimensions.AvatarWaveBarCount - 1),
                EmbedDimensions.AvatarWaveMaxHeight,
            ),
            barColor = statusColor,
            isActive = speaking,
        )
    }
}

/**
 * Chat tab: the third-party chat panel when [chatPanelUrl] is set, else the call transcript as
 * bubbles (user right, agent left), kept scrolled to the newest line above [bottomReserve].
 */
@Composable
internal fun AvatarChatTab(
    transcriptLines: List<LiveKitService.CaptionLine>,
    brandGradient: Brush,
    bottomReserve: Dp,
    chatPanelUrl: String?,
) {
    // A chat panel URL takes precedence, and the transcript is not shown at all while one is set.
    if (chatPanelUrl != null) {
        AvatarChatPanelWebView(chatPanelUrl, Modifier.fillMaxSize().padding(bottom = bottomReserve))
        return
    }
    // The empty case returns early, which also keeps the scroll below from targeting lastIndex -1.
    if (transcriptLines.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(bottom = bottomReserve), contentAlignment = Alignment.Center) {
            Text(EmbedStrings.AvatarChatEmpty, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        }
        return
    }
    val listState = rememberLazyListState()
    // Keyed on the line count, so the list scrolls to the newest line only when a line is added or
    // removed. Text changing inside an existing line does not scroll it.
    LaunchedEffect(transcriptLines.size) { listState.animateScrollToItem(transcriptLines.lastIndex) }
    val side = EmbedDimensions.AvatarChatSidePadding
    // The bottom content padding lets the last bubble scroll clear of the bottom bar, while the
    // list itself still fills the screen behind it.
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        PaddingValues(start = side, end = side, bottom = bottomReserve),
        verticalArrangement = Arrangement.spacedBy(EmbedDimensions.AvatarBubbleGap),
    ) {
        // Items have no keys, so they are tracked by position in the list.
        items(transcriptLines) { line ->
            val align = if (line.isUser) Alignment.CenterEnd else Alignment.CenterStart
            val shape = RoundedCornerShape(EmbedDimensions.AvatarBubbleCorner)
            // The outer full-width box pushes the capped-width inner box to the speaker's side.
            // The inner box then aligns the bubble again, so short user lines hug the right edge.
            Box(Modifier.fillMaxWidth(), contentAlignment = align) {
                Box(Modifier.fillMaxWidth(EmbedDimensions.AvatarBubbleMaxWidthFraction), contentAlignment = align) {
                    Text(
                        line.text,
                        Modifier.clip(shape)
                            .then(
                                if (line.isUser) Modifier.background(EmbedColors.AvatarChatUserBubble)
                                else Modifier.background(EmbedColors.AvatarChatAgentBubble).border(1.dp, brandGradient, shape),
                            )
                            .padding(EmbedDimensions.AvatarBubblePaddingH, EmbedDimensions.AvatarBubblePaddingV),
                        color = if (line.isUser) EmbedColors.AvatarChatUserText else Color.White,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
