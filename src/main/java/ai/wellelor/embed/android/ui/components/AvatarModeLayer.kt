/*
 * Overlays the avatar surface whenever the avatar controller reports full-screen, and keeps it in
 * sync with the LiveKit session and call config. State comes in as collected flows from the
 * controllers, the LiveKit service and the SDK widget config. Keyed effects turn changes in those
 * values into controller calls: tab switches, system closes and reopens, auto-open, force-close
 * and agent pausing. The back callback is kept enabled only while open. The rendered body is
 * either the Co-Pilot video screen or the full-screen view, chosen by the call config.
 */
package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.controllers.CallModeController
import ai.wellelor.embed.android.controllers.ChatPanelController
import ai.wellelor.embed.android.controllers.SdkBackCallbackRegistry
import ai.wellelor.embed.android.controllers.VoiceCallController
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.core.avatar.AvatarCloseSource
import ai.wellelor.embed.core.avatar.AvatarOpenSource
import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.avatar.deriveAgentStatus
import ai.wellelor.embed.core.chat.shouldPauseAgent
import ai.wellelor.embed.core.session.AgentTriggerMode
import ai.wellelor.embed.core.session.MediaMode
import ai.wellelor.embed.core.session.shouldAutoOpenCoPilotSurface
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Full-screen avatar overlay: avatar state, close routing and Co-Pilot
 * dispatch for [hostScreen].
 */
@Composable
fun AvatarModeLayer(hostScreen: String) {
    val context = LocalContext.current
    // The service is looked up once per context, so recompositions reuse the same instance and the
    // same flows.
    val liveKitService = remember(context) { LiveKitService.getInstance(context) }

    // isOpen drives the animation and the back callback. overlayVisible comes from a separate flow
    // and only gates the return-to-host announcement.
    val isOpen by AvatarModeController.isAvatarFullScreen.collectAsState()
    val selectedTab by AvatarModeController.selectedTab.collectAsState()
    val chatPanelUrl by ChatPanelController.chatPanelUrl.collectAsState()
    val serverCard by AvatarModeController.card.collectAsState()
    // The State holder is kept as well as its delegated value, so announceAvatarOpened can be
    // handed the holder itself and read the value as it is when it runs.
    val liveKitStateHolder = liveKitService.state.collectAsState()
    val liveKitState by liveKitStateHolder
    val avatarTrack by liveKitService.avatarVideoTrack.collectAsState()
    val isSpeaking by liveKitService.isSpeaking.collectAsState()
    val dataTranscription by liveKitService.dataTranscription.collectAsState()
    val latestCaption by liveKitService.latestCaption.collectAsState()
    val transcriptLines by liveKitService.transcriptLines.collectAsState()
    val captionsEnabled by liveKitService.captionsEnabled.collectAsState()
    val missionActivity by liveKitService.missionActivity.collectAsState()
    // This is kept as a State holder for the same reason, since it is passed to
    // announceAvatarOpened and AvatarModeDeliveryContent.
    val widgetConfigState = EmbedSDK.widgetConfig.collectAsState()
    val widgetConfig by widgetConfigState
    val callConfig by CallModeController.config.collectAsState()
    val overlayVisible by AvatarModeController.avatarCoversScreen.collectAsState()

    // Announce the return to the host screen once the overlay no longer covers it
    LaunchedEffect(overlayVisible, liveKitState.isConnected, hostScreen) {
        // The effect reruns on any of its three keys, but it announces only when the overlay has
        // stopped covering the host and the session is connected.
        if (!overlayVisible && liveKitState.isConnected) {
            AvatarModeController.announceReturnToHost(hostScreen, liveKitService::sendData)
        }
    }

    // Video→voice tab switch while video is not wanted, and back to the
    // avatar tab once it is wanted again.
    val videoWanted by liveKitService.isVideoWanted.collectAsState()
    // Example: an open, workflow-triggered video call whose videoWanted turns false selects VOICE.
    // When videoWanted turns true again, the AVATAR tab is restored. Any change in one of the four
    // keys re-evaluates this.
    LaunchedEffect(videoWanted, callConfig.agentTriggerMode, callConfig.mediaMode, isOpen) {
        if (!isOpen) return@LaunchedEffect
        // Only workflow-triggered video calls switch tabs.
        if (callConfig.agentTriggerMode != AgentTriggerMode.WORKFLOW) return@LaunchedEffect
        if (callConfig.mediaMode != MediaMode.VIDEO) return@LaunchedEffect
        if (!videoWanted) {
            // Switch to voice but keep the overlay open.
            AvatarModeController.selectTabForSystem(AvatarTab.VOICE)
        } else {
            // videoWanted flipped true → restore the intersection.
            AvatarModeController.restoreTabAfterSystemMove(AvatarTab.AVATAR)
        }
    }

    // Co-Pilot surface mirrors videoWanted onto open/close instead of tab.
    LaunchedEffect(videoWanted, callConfig.usesCoPilotSurface) {
        if (!callConfig.usesCoPilotSurface) return@LaunchedEffect
        if (!videoWanted) {
            // The widget is expanded only when closeForSystem returns true. If that call returns
            // false, nothing else happens here.
            if (AvatarModeController.closeForSystem("network degraded")) {
                WidgetController.expandSilently()
            }
        } else {
            // Reopening uses the FAB source, the same source the auto-open path below uses.
            AvatarModeController.reopenAfterSystemClose(AvatarOpenSource.FAB)
        }
    }

    // Reactive auto-open for the Co-Pilot surface. `shouldAutoOpenCoPilotSurface`
    // gates the open call, so whichever of the three keys changes last resolves it.
    val trackPresent = avatarTrack != null
    // wasDismissedByUser is read inside the effect but is not a key. A change to it alone does not
    // rerun this check; it is only seen the next time one of the three keys changes.
    LaunchedEffect(
        callConfig.usesCoPilotSurface,
        trackPresent,
        liveKitState.isConnected
    ) {
        if (shouldAutoOpenCoPilotSurface(
                usesCoPilotSurface = callConfig.usesCoPilotSurface,
                isConnected = liveKitState.isConnected,
                hasVideoTrack = trackPresent,
                userDismissed = AvatarModeController.wasDismissedByUser,
            )
        ) {
            AvatarModeController.open(AvatarOpenSource.FAB)
        }
    }

    // Force-close the overlay once the session is neither connected nor connecting.
    LaunchedEffect(liveKitState.isConnected, liveKitState.isConnecting) {
        // This also runs on first composition. If the state starts neither connected nor
        // connecting, the overlay is force-closed straight away.
        if (!liveKitState.isConnected && !liveKitState.isConnecting) {
            AvatarModeController.forceClose()
        }
    }

    // Auto-pause agent on off-call tabs
    LaunchedEffect(isOpen, selectedTab, chatPanelUrl, liveKitState.isConnected, callConfig.isCoPilot) {
        // Example: open, not Co-Pilot, connected, and shouldPauseAgent true gives paused. Closing
        // the overlay or dropping the connection passes false, which unpauses the agent. Co-Pilot
        // calls are always passed false.
        val shouldPause = isOpen && !callConfig.isCoPilot && liveKitState.isConnected &&
            shouldPauseAgent(selectedTab, chatPanelUrl)
        liveKitService.setAgentPaused(shouldPause)
    }

    // Back button: the SDK's callback, enabled while open and registered so a mission's back can
    // suppress it.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // The callback is created once per composition of this layer, so the registered instance stays
    // the same across recompositions.
    val backCallback = remember { AvatarBackCallback() }
    // SideEffect runs after every successful composition, so the enabled flag follows isOpen
    // without registering the callback again.
    SideEffect { backCallback.isEnabled = isOpen }
    // Keyed on the dispatcher, so a new dispatcher disposes the previous registration's disposable
    // before adding the callback again. If there is no dispatcher owner, only the registry
    // registration happens.
    DisposableEffect(backDispatcher) {
        backDispatcher?.addCallback(backCallback)
        SdkBackCallbackRegistry.register(backCallback)
        AvatarBackCallbackDisposable(backCallback)
    }

    // The slide offset is one twenty-fourth of the content height. A 2400 px tall overlay moves
    // 100 px while it fades.
    AnimatedVisibility(
        visible = isOpen,
        enter = fadeIn(tween(EmbedDimensions.AvatarEnterExitMs)) + slideInVertically(tween(EmbedDimensions.AvatarEnterExitMs)) { it / 24 },
        exit = fadeOut(tween(EmbedDimensions.AvatarEnterExitMs)) + slideOutVertically(tween(EmbedDimensions.AvatarEnterExitMs)) { it / 24 }
    ) {
        // Keyed on Unit, so the exit completes when the overlay content leaves composition after
        // the exit animation.
        DisposableEffect(Unit) { AvatarExitDisposable() }

        // Keyed on the connection flag, this runs when the content enters and again each time the
        // connection flips while the overlay is visible.
        LaunchedEffect(liveKitState.isConnected) {
            announceAvatarOpened(liveKitService, liveKitStateHolder, widgetConfigState)
        }

        if (callConfig.isCoPilot) {
            // Both branches use the same fallback name when the config or its text content is
            // missing.
            val agentName = widgetConfig?.agentTextContent?.agentName ?: "Example Agent"
            // The default accent is used when the config, palette or grad1 is null, or when
            // parseColor yields null.
            val accent = widgetConfig?.colorPalette?.grad1?.parseColor() ?: EmbedColors.DefaultAccent
            CoPilotVideoScreen(
                avatarTrack = avatarTrack,
                liveKitService = liveKitService,
                agentName = agentName,
                latestCaption = latestCaption,
                captionsEnabled = captionsEnabled,
                accentColor = accent,
                onClose = { AvatarModeController.close(AvatarCloseSource.MINIMIZE) },
            )
        } else {
        val agentName = widgetConfig?.agentTextContent?.agentName ?: "Example Agent"
        // Reconnecting is always passed as false. The agent counts as busy while missionActivity
        // is non-empty, and a calc panel is active whenever a data transcription is present.
        val status = deriveAgentStatus(
            isReconnecting = false,
            isConnecting = liveKitState.isConnecting,
            isCallActive = liveKitState.isConnected,
            isAgentSpeaking = isSpeaking,
            isAgentBusy = missionActivity.isNotEmpty(),
            hasActiveCalcPanel = dataTranscription != null
        )

        // Server-delivered card, rendered inside the full-screen view.
        val cardContent: (@Composable () -> Unit)? = serverCard?.let { delivery ->
            @Composable { AvatarModeDeliveryContent(delivery, liveKitService, widgetConfigState) }
        }

        // Both close and hangup minimize the overlay. Hangup also ends the voice call and
        // collapses the widget, in that order.
        AvatarFullScreenView(
            agentName = agentName,
            status = status,
            isConnected = liveKitState.isConnected,
            isMicOn = liveKitState.isMicEnabled,
            captionsEnabled = captionsEnabled,
            latestCaption = latestCaption,
            transcriptLines = transcriptLines,
            avatarTrack = avatarTrack,
            selectedTab = selectedTab,
            onSelectTab = { AvatarModeController.selectTab(it) },
            chatPanelUrl = chatPanelUrl,
            liveKitService = liveKitService,
            widgetConfig = widgetConfig,
            onClose = { AvatarModeController.close(AvatarCloseSource.MINIMIZE) },
            onToggleMic = { liveKitService.toggleMic() },
            onToggleCaptions = { liveKitService.toggleCaptions() },
            onHangup = {
                // Hangup = end the call and collapse the surface.
                AvatarModeController.close(AvatarCloseSource.MINIMIZE)
                VoiceCallController.endCall()
                WidgetController.collapseSilently()
            },
            onSendText = { text -> liveKitService.sendChatText(text, null) },
            card = cardContent,
        )
        }
    }
}
