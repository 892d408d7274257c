/*
 * Root of the widget (wellelorAgentEmbedButton): reads the widget config, the widget and call
 * state, and draws the highlight layer, the FAB (with its nudge tooltip) or the expanded card as
 * the visibility rules allow for the host screen, the awakening run, the avatar mode layer and the
 * mic-denied dialog above the host's UI.
 */
package ai.wellelor.embed.android

import ai.wellelor.embed.android.controllers.VoiceCallController
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.intelligence.AgentHostView
import ai.wellelor.embed.android.intelligence.HighlightOverlay
import ai.wellelor.embed.android.intelligence.NavStackProbeRegistry
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.tracking.ClickEventTracker
import ai.wellelor.embed.android.ui.AwakeningButtonContent
import ai.wellelor.embed.android.ui.AwakeningDisposeEffect
import ai.wellelor.embed.android.ui.AwakeningOffEffect
import ai.wellelor.embed.android.ui.AwakeningOverlay
import ai.wellelor.embed.android.ui.EmbedButtonAnimatedContent
import ai.wellelor.embed.android.ui.EmbedButtonDragHandler
import ai.wellelor.embed.android.ui.EmbedButtonInset
import ai.wellelor.embed.android.ui.NudgeTooltip
import ai.wellelor.embed.android.ui.components.AvatarModeLayer
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.android.ui.theme.EmbedStrings
import ai.wellelor.embed.android.ui.theme.darkenColor
import ai.wellelor.embed.android.ui.theme.parseColor
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.intelligence.ui.AwakeningController
import ai.wellelor.embed.core.intelligence.ui.AwakeningEvent
import ai.wellelor.embed.core.intelligence.ui.fabBreathingMs
import ai.wellelor.embed.core.intelligence.ui.fabBreathingScale
import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The widget drawn by [EmbedProvider.attach]; the screen is the activity's name.
 */
@Composable
internal fun EmbedProviderComposable(
    currentActivityName: String,
    appUserId: String,
    accentColor: Color,
    visibilityConfig: EmbedButtonVisibilityConfig,
    navController: NavController?,
) = EmbedProviderContent(currentActivityName, appUserId, accentColor, visibilityConfig, navController, null)

/**
 * The widget for [screen]. [inset] places the button and the card; when null,
 * [EmbedButtonVisibilityConfig.defaultInset] does, then the default [EmbedButtonInset]. The route
 * of [navController], when it has one, names the host screen instead of [screen].
 */
@Composable
internal fun EmbedProviderContent(
    screen: String,
    appUserId: String,
    accentColor: Color,
    visibilityConfig: EmbedButtonVisibilityConfig,
    navController: NavController?,
    inset: EmbedButtonInset?,
) {
    val context = LocalContext.current
    // The service instance is looked up again only when the context changes.
    val liveKitService = remember(context) { LiveKitService.getInstance(context) }

    val configState = EmbedSDK.widgetConfig.collectAsState()
    // The State object is kept as well as its value because the drag handler is given the State
    // and reads the current expansion when it runs.
    val isExpandedState = WidgetController.isWidgetExpanded.collectAsState()
    val isExpanded by isExpandedState
    val isAwakeningState = WidgetController.isAwakening.collectAsState()
    val liveKitState = liveKitService.state.collectAsState()
    val dataTranscription = liveKitService.dataTranscription.collectAsState()
    val latestCaption = liveKitService.latestCaption.collectAsState()
    val captionsEnabled = liveKitService.captionsEnabled.collectAsState()
    // The flow is remembered per controller so that recomposition does not resubscribe. Without a
    // controller the empty flow leaves backStackEntry null.
    val backStackEntry by remember(navController) {
        navController?.currentBackStackEntryFlow ?: emptyFlow<NavBackStackEntry>()
    }.collectAsState(null)
    // A destination without a route, or no controller at all, falls back to the screen passed in.
    val hostScreen = backStackEntry?.destination?.route ?: screen

    // The user id given to attach/attachOverlay is stored once the SDK is ready; calls and events
    // read it back from there.
    val isInitialized by EmbedSDK.isInitializedFlow.collectAsState()
    LaunchedEffect(isInitialized, appUserId) {
        // This runs again when the SDK becomes initialized or the id changes. A blank id is never
        // stored, and the key is the same one AttachLifecycleObserver writes.
        if (isInitialized && appUserId.isNotBlank()) EmbedSDK.getStorageService()["app_user_id"] = appUserId
    }

    // The visibility rules for the host screen: the widget shows after the screen's delay, or
    // hides there, which ends a call in progress when the config says so.
    val isShown = remember { mutableStateOf(false) }
    // A new host screen or config cancels any pending delay from the previous run and starts this
    // one afresh.
    LaunchedEffect(hostScreen, visibilityConfig) {
        // A null wait means the widget is hidden on this screen, zero means show at once, and a
        // positive value is a delay in milliseconds. A zero wait skips the reset below, so moving
        // between two zero-delay screens keeps the widget on screen without a flicker.
        val wait = visibilityConfig.showDelayOn(hostScreen, SystemClock.elapsedRealtime())
        if (wait != 0L) {
            isShown.value = false
            EmbedWidgetPlacement.wasVisible = false
            EmbedWidgetPlacement.wasVisibleOn = null
        }
        if (wait == null) {
            val call = liveKitService.state.value
            // A call is ended only when the config asks for it and the call is connected or still
            // connecting. collapseSilently then closes the card.
            if (visibilityConfig.endCallWhenHiddenByVisibility && (call.isConnected || call.isConnecting)) {
                VoiceCallController.endCall()
                WidgetController.collapseSilently()
            }
            return@LaunchedEffect
        }
        delay(wait)
        // wasVisible lives in EmbedWidgetPlacement rather than in composition state, so
        // AGENT_VISIBLE is sent only when the widget goes from hidden to shown. For example, a
        // 1500 ms screen reached from a hidden one sends it once after 1.5 s.
        if (!EmbedWidgetPlacement.wasVisible) {
            EmbedEvent.instance.event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to EmbedAnalyticsEvents.AGENT_VISIBLE))
        }
        isShown.value = true
        EmbedWidgetPlacement.wasVisible = true
        EmbedWidgetPlacement.wasVisibleOn = hostScreen
        // The id of the screen's visibility group, when it has one, is recorded for the session
        // once the widget has actually been shown there.
        visibilityConfig.groupOf(hostScreen)?.let { EmbedWidgetPlacement.sessionShownGroups += it.id }
    }

    // The vertical drag offset of the widget, kept in EmbedWidgetPlacement across compositions.
    val offsetY = remember { mutableFloatStateOf(EmbedWidgetPlacement.offsetY) }
    // The key is the remembered state object, so the collector starts once. Each drag value is
    // copied back, and a later composition starts from the last offset.
    LaunchedEffect(offsetY) { snapshotFlow { offsetY.floatValue }.collect { EmbedWidgetPlacement.offsetY = it } }

    // The agent runtime acts on the window of the widget the user sees: it is moved to this
    // widget's view when the widget is drawn, and again when its activity resumes while another
    // view holds it. A widget that goes away detaches the runtime only while it holds it.
    val hostView = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val screen by rememberUpdatedState(hostScreen)
    // The effect restarts when the composing view or its lifecycle owner changes.
    DisposableEffect(hostView, lifecycleOwner) {
        // If the runtime is bound to another view, it is detached before it is attached here.
        if (AgentHostView.current !== hostView) liveKitService.detachAgentRuntime()
        liveKitService.attachAgentRuntime(hostView)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && AgentHostView.current !== hostView) {
                liveKitService.detachAgentRuntime()
                liveKitService.attachAgentRuntime(hostView).run {
                    setCaptureScope(screen, true)
                    scheduleCacheScreenChange(screen)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The identity check keeps a widget that is leaving from detaching a runtime that
            // another view now holds.
            if (AgentHostView.current === hostView) liveKitService.detachAgentRuntime()
        }
    }
    // Snapshots are labelled with the host screen, and the screen cache opens it.
    LaunchedEffect(hostView, hostScreen) {
        // When no runtime is attached, nothing is labelled. Otherwise each change of host screen
        // relabels snapshots and schedules a screen-cache change.
        liveKitService.agentRuntimeOrNull()?.run {
            setCaptureScope(hostScreen, true)
            scheduleCacheScreenChange(hostScreen)
        }
    }

    // These states are shared with the child composables. isStarting and pendingCall coordinate
    // the call start with the permission launchers below, and fabCenterPx is written by the
    // button's layout.
    val isStarting = remember { mutableStateOf(false) }
    val callSeconds = remember { mutableIntStateOf(0) }
    val pendingCall = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showMicDeniedDialog = remember { mutableStateOf(false) }
    val isAutoOpen = remember { mutableStateOf(false) }
    val fabCenterPx = remember { mutableStateOf<Offset?>(null) }
    // The anchor is written when the button starts awakening and is read by AwakeningOverlay as
    // the point awakening launches from.
    val launchAnchor = remember { mutableStateOf<Offset?>(null) }

    // The timer restarts from 0 on each connect and stops when the call drops.
    val isConnected = liveKitState.value.isConnected
    // Each run captures isConnected as a constant, so the loop ends only when a change of key
    // cancels it. On disconnect the restarted run sets 0 and skips the loop. After three intervals
    // of a connected call the value is 3.
    LaunchedEffect(isConnected) {
        callSeconds.intValue = 0
        while (isConnected) {
            delay(EmbedDimensions.CallTimerIntervalMs)
            callSeconds.intValue++
        }
    }

    // Runs the stored call once; the pending slot is emptied first.
    val runPendingCall = { pendingCall.value.also { pendingCall.value = null }?.invoke() }
    // The call goes ahead whatever the Bluetooth answer, as in VoiceCallController.
    val btPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { runPendingCall() }
    // The mic result decides whether the stored call runs. Once the mic is granted, a missing
    // Bluetooth permission is requested first, and the Bluetooth callback then runs the call.
    val micPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                PermissionHelper.clearMicDenied(context)
                VoiceCallController.trackMicPermissionAllowed("newly_granted")
                if (PermissionHelper.hasBluetoothPermission(context)) {
                    runPendingCall()
                } else {
                    btPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            } else {
                // Recorded so the next tap can tell a permanent denial from a first request.
                PermissionHelper.markMicDenied(context)
                // The stored call is dropped on denial, so a later permission result cannot start
                // it.
                pendingCall.value = null
            }
        }

    // Awakening: the deferred Expand opens the card, Done brings the FAB back.
    val scope = rememberCoroutineScope()
    // The controller lives as long as the composition scope. Expand opens the card and Done clears
    // the awakening flag, while Landed needs no action here.
    val awakening = remember(scope) {
        AwakeningController(scope) { event ->
            when (event) {
                is AwakeningEvent.Expand -> WidgetController.expand()
                is AwakeningEvent.Done -> WidgetController.setAwakening(false)
                is AwakeningEvent.Landed -> Unit
            }
        }
    }
    DisposableEffect(awakening) { AwakeningDisposeEffect(awakening) }
    // Keyed on Unit, this effect is set up once when the widget enters composition and disposed
    // once when it leaves.
    DisposableEffect(Unit) { AwakeningOffEffect() }
    // Taps on the host's UI are tracked only while the widget shows.
    val isWidgetShown = isShown.value
    DisposableEffect(isWidgetShown) {
        ClickEventTracker.setWidgetVisible(isWidgetShown)
        // Leaving composition, or disposing before a new value, reports the widget as not visible,
        // so tracking stops whenever the widget does.
        onDispose { ClickEventTracker.setWidgetVisible(false) }
    }
    // Each destination of the host's nav controller becomes the current screen and a discovered
    // route, and a back mission pops its stack.
    DisposableEffect(navController) {
        // With no controller the effect registers nothing and disposes nothing.
        val controller = navController ?: return@DisposableEffect onDispose {}
        NavStackProbeRegistry.register(controller)
        // Destinations without a route are ignored. The route update runs in the composition
        // scope, so it is cancelled if the widget leaves composition.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            destination.route?.let { route ->
                EmbedSDK.setCurrentScreen(route)
                scope.launch { EmbedRouteManager.updateRoute(route) }
            }
        }
        controller.addOnDestinationChangedListener(listener)
        onDispose { controller.removeOnDestinationChangedListener(listener) }
    }

    val breathe = rememberInfiniteTransition(label = "fab_breathe")
    // The scale runs from 1 to fabBreathingScale() and back, each leg lasting fabBreathingMs(),
    // and the value is passed to the button on every frame.
    val buttonScale by breathe.animateFloat(
        initialValue = 1f,
        targetValue = fabBreathingScale(),
        animationSpec = infiniteRepeatable(tween(fabBreathingMs()), RepeatMode.Reverse),
        label = "fab_scale",
    )

    val config = configState.value
    val palette = config?.colorPalette
    val textContent = config?.agentTextContent
    // The accent colour is used when there is no palette, no grad1, or the colour does not parse.
    // A missing grad2 repeats grad1, giving a flat gradient.
    val grad1 = palette?.grad1?.parseColor() ?: accentColor
    val gradient = Brush.linearGradient(listOf(grad1, palette?.grad2?.parseColor() ?: grad1))
    val tooltipColor = palette?.tooltipBackgroundColor?.parseColor()
    // A configured tooltip colour becomes a vertical gradient down to a darker shade of the same
    // string; if darkening yields null, both stops are that colour.
    val tooltipGradient = if (tooltipColor != null) {
        Brush.verticalGradient(listOf(tooltipColor, darkenColor(palette.tooltipBackgroundColor) ?: tooltipColor))
    } else {
        SolidColor(EmbedColors.TooltipBackground)
    }
    val agentName = textContent?.agentName ?: EmbedStrings.DefaultAgentName
    // Placement precedence is the explicit inset, then the inset of the host screen's group, then
    // the config default, then a default EmbedButtonInset.
    val place = inset ?: visibilityConfig.groupOf(hostScreen)?.inset ?: visibilityConfig.defaultInset ?: EmbedButtonInset()
    val placement = Modifier.padding(place.left.dp, place.top.dp, place.right.dp, place.bottom.dp)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        HighlightOverlay()

        // While expanded, a vertical drag moves the widget within the inset area.
        val density = LocalDensity.current
        // The drag range is the box height less the top and bottom insets, in pixels. For example,
        // 820 dp with insets of 0 and 16 at density 2 gives 1608 px.
        val travelPx = with(density) { (maxHeight - place.top.dp - place.bottom.dp).toPx() }
        val fabPx = with(density) { EmbedDimensions.FabSize.toPx() }
        AnimatedVisibility(
            visible = isShown.value,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .then(placement)
                .offset { IntOffset(0, offsetY.floatValue.roundToInt()) }
                .pointerInput(isExpanded, travelPx) {
                    // The handler restarts when expansion or the travel range changes, and it
                    // writes the drag position into offsetY, which the offset modifier above
                    // reads.
                    EmbedButtonDragHandler(isExpandedState, travelPx, fabPx, offsetY)(this)
                },
            enter = fadeIn(tween(EmbedDimensions.ExpandAnimDuration)),
            exit = fadeOut(tween(EmbedDimensions.CollapseAnimDuration)),
        ) {
            // The card, button and tooltip are stacked in the bottom-end corner, and the card
            // grows from and shrinks to that corner through TransformOrigin(1, 1).
            Box(contentAlignment = Alignment.BottomEnd) {
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = fadeIn(tween(EmbedDimensions.ExpandAnimDuration)) +
                        scaleIn(tween(EmbedDimensions.ExpandAnimDuration), transformOrigin = TransformOrigin(1f, 1f)),
                    exit = fadeOut(tween(EmbedDimensions.CollapseAnimDuration)) +
                        scaleOut(tween(EmbedDimensions.CollapseAnimDuration), transformOrigin = TransformOrigin(1f, 1f)),
                ) {
                    // The content object is built on each recomposition and invoked with the
                    // AnimatedVisibility scope. viewCloseDelay is in seconds, so 5 becomes 5000
                    // ms.
                    EmbedButtonAnimatedContent(
                        agentName = agentName,
                        agentType = textContent?.agentType ?: EmbedStrings.DefaultAgentType,
                        buttonText = textContent?.buttonText ?: EmbedStrings.DefaultButtonText,
                        gradient = gradient,
                        grad1 = grad1,
                        cardBorderColor = palette?.borderColor?.parseColor(),
                        buttonColor = palette?.buttonColor?.parseColor(),
                        buttonTextColor = palette?.buttonTextColor?.parseColor() ?: MaterialTheme.colorScheme.onPrimary,
                        cardTextColor = palette?.textColor?.parseColor() ?: MaterialTheme.colorScheme.onSurface,
                        // viewCloseDelay is configured in seconds.
                        viewCloseDelayMs = config?.collapsedView?.viewCloseDelay?.let { it * 1000L }
                            ?: EmbedDimensions.DefaultCloseDelayMs,
                        tooltipGradient = tooltipGradient,
                        tooltipTextColor = palette?.tooltipTextColor?.parseColor() ?: Color.White,
                        expandedWidthFraction = EmbedDimensions.ExpandedCardWidthFraction,
                        appUserId = appUserId,
                        context = context,
                        micPermissionLauncher = micPermissionLauncher,
                        btPermissionLauncher = btPermissionLauncher,
                        liveKitService = liveKitService,
                        liveKitStateDelegate = liveKitState,
                        isStartingDelegate = isStarting,
                        dataTranscriptionDelegate = dataTranscription,
                        latestCaptionDelegate = latestCaption,
                        captionsEnabledDelegate = captionsEnabled,
                        callSecondsDelegate = callSeconds,
                        configDelegate = configState,
                        pendingCall = pendingCall,
                        showMicDeniedDialogDelegate = showMicDeniedDialog,
                    )(this)
                }

                // The button's visibility is the opposite of the card's, with its own handoff
                // durations, so during a change both can be on screen while one fades in and the
                // other fades out.
                AnimatedVisibility(
                    visible = !isExpanded,
                    enter = fadeIn(tween(EmbedDimensions.FabHandoffInDuration)),
                    exit = fadeOut(tween(EmbedDimensions.FabHandoffOutDuration)),
                ) {
                    // The button content object is the receiver here, and Content() is called on
                    // it.
                    with(
                        AwakeningButtonContent(
                            awakening = awakening,
                            buttonScale = buttonScale,
                            agentName = agentName,
                            isAutoOpenState = isAutoOpen,
                            fabCenterPxState = fabCenterPx,
                            launchAnchorState = launchAnchor,
                            isAwakeningState = isAwakeningState,
                            gradient = gradient,
                            configState = configState,
                        ),
                    ) { Content() }
                }

                // The tooltip stays composed in both states and is only told whether it is active,
                // which is the case while the card is collapsed.
                NudgeTooltip(
                    collapsedView = config?.collapsedView,
                    appUserId = appUserId,
                    active = !isExpanded,
                    background = tooltipGradient,
                    textColor = palette?.tooltipTextColor?.parseColor() ?: Color.White,
                    modifier = Modifier.padding(bottom = EmbedDimensions.TooltipVerticalOffset),
                )
            }
        }

        // The overlay sits outside the widget's visibility animation, so it fills the whole box
        // and is not faded with the widget. Reading launchAnchor here recomposes it when the
        // anchor is set.
        AwakeningOverlay(awakening, launchAnchor.value)
        AvatarModeLayer(hostScreen)
    }

    // The dialog is composed outside the box. Any dismissal only closes it, and the settings
    // button also opens the app's settings screen.
    if (showMicDeniedDialog.value) {
        val dismiss = { showMicDeniedDialog.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(EmbedStrings.MicPermissionTitle) },
            text = { Text(EmbedStrings.MicPermissionMessage) },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    PermissionHelper.openAppSettings(context)
                }) { Text(EmbedStrings.MicPermissionSettingsButton) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(EmbedStrings.MicPermissionNotNowButton) } },
        )
    }
}
