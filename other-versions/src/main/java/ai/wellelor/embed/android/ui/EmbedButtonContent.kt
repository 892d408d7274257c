/*
 * Builds the expanded call card for the embedded agent button and wires its actions to a
 * LiveKitService. The class holds hoisted Compose state holders and services; Content reads those
 * states into plain values and passes them, with remembered click lambdas, to ExpandedCard. A call
 * tap goes through onCallClick, which checks the microphone permission and then the Bluetooth
 * permission. If one is missing, it stores the start action in pendingCall and launches that
 * permission request; otherwise it starts the call on the given scope. Ending the call and closing
 * the card both collapse it by setting isExpanded to false.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.components.ExpandedCard
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.api.EmbedApiClient
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The expanded card content shown inside the button's `AnimatedVisibility`.
 *
 * It reads the hoisted liveKitState / isStarting / dataTranscription, derives the click actions, and
 * hands them to [ExpandedCard]. `pendingCall` defers a call tap until the permission is granted.
 */
@Suppress("CyclomaticComplexMethod")
private class EmbedButtonContent(
    private val agentName: String,
    private val agentType: String,
    private val buttonText: String,
    private val gradient: Brush,
    private val grad1: Color,
    private val cardBorderColor: Color?,
    private val buttonColor: Color?,
    private val buttonTextColor: Color,
    private val cardTextColor: Color,
    private val viewCloseDelayMs: Long,
    private val expandedWidthFraction: Float,
    private val effectiveInset: EmbedButtonInset,
    private val appUserId: String,
    private val apiClient: EmbedApiClient?,
    private val scope: CoroutineScope,
    private val liveKitService: LiveKitService,
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val btPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val liveKitState: State<LiveKitState>,
    private val isStarting: MutableState<Boolean>,
    private val dataTranscription: State<LiveKitService.DataTranscriptionPayload?>,
    private val callSeconds: MutableIntState,
    private val isSpeaking: State<Boolean>,
    private val config: State<WidgetConfig?>,
    private val pendingCall: MutableState<(() -> Unit)?>,
    private val isExpanded: MutableState<Boolean>,
) {
    /**
     * As an extension on AnimatedVisibilityScope, it can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    @Suppress("MemberVisibilityCanBePrivate")
    fun AnimatedVisibilityScope.Content() {
        // Each `by` delegate reads .value during composition, so a change to any of these six
        // states recomposes Content and rebuilds the ExpandedCard arguments.
        val currentCallState by liveKitState
        val starting by isStarting
        val transcription by dataTranscription
        val seconds by callSeconds
        val speaking by isSpeaking
        val currentConfig by config

        // Click handlers — each closes over its inputs and is remembered against them, so it's
        // stable across recompositions (a fresh instance per recomposition defeats skipping).
        val onCallClickFn =
            remember(
                appUserId,
                apiClient,
                scope,
                liveKitService,
                context,
                micPermissionLauncher,
                btPermissionLauncher,
            ) {
                {
                    // pendingCall and isStarting are not remember keys; they are fixed constructor
                    // vals whose contents are read when the lambda runs, so a stale closure still
                    // sees current values.
                    onCallClick(
                        context,
                        pendingCall,
                        micPermissionLauncher,
                        btPermissionLauncher,
                        appUserId,
                        apiClient,
                        scope,
                        liveKitService,
                        isStarting,
                    )
                }
            }
        // Keyed only on liveKitService, so the same lambda instance is reused until the service
        // object changes.
        val onToggleMicFn =
            remember(liveKitService) {
                {
                    liveKitService.toggleMic()
                }
            }
        val onEndCallFn =
            remember(liveKitService) {
                {
                    // The service call comes before the card collapses, so the call is ended even
                    // though the card is about to leave the screen.
                    liveKitService.endCall()
                    isExpanded.value = false
                }
            }
        // There are no keys because the lambda captures only isExpanded, a fixed val, so one
        // instance lasts for this composition.
        val onCloseFn =
            remember {
                {
                    // Reports the close tap to host apps as an analytics event before collapsing.
                    EmbedEvent.instance.event(
                        EventKeys.ANALYTICS_DATA,
                        mapOf("event_name" to "agent_tap_to_close"),
                    )
                    isExpanded.value = false
                }
            }
        val onClearTranscriptionFn =
            remember(liveKitService) { { liveKitService.clearDataTranscription() } }

        // ExpandedCard receives snapshot values rather than State objects; only
        // effectiveInset.bottom from the inset is passed, as bottomInsetPx.
        ExpandedCard(
            agentName = agentName,
            agentType = agentType,
            buttonText = buttonText,
            gradient = gradient,
            gradient1 = grad1,
            cardBorderColor = cardBorderColor,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            cardTextColor = cardTextColor,
            viewCloseDelayMs = viewCloseDelayMs,
            liveKitState = currentCallState,
            isStarting = starting,
            dataTranscription = transcription,
            callSeconds = seconds,
            isSpeaking = speaking,
            config = currentConfig,
            expandedWidthFraction = expandedWidthFraction,
            bottomInsetPx = effectiveInset.bottom,
            onCallClick = onCallClickFn,
            onToggleMic = onToggleMicFn,
            onEndCall = onEndCallFn,
            onClose = onCloseFn,
            onClearTranscription = onClearTranscriptionFn,
        )
    }

    /**
     * Call tap: checks the mic and Bluetooth permissions, then starts the call, or stores it in
     * `pendingCall` while a missing permission is requested.
     */
    @Suppress("LongParameterList")
    private fun onCallClick(
        context: Context,
        pendingCall: MutableState<(() -> Unit)?>,
        micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        btPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        appUserId: String,
        apiClient: EmbedApiClient?,
        scope: CoroutineScope,
        liveKitService: LiveKitService,
        isStarting: MutableState<Boolean>,
    ) {
        // doCall does nothing if appUserId is blank (for example "" or "  ") or apiClient is null,
        // even after permission is granted; otherwise it launches startCall with isStarting on
        // scope and returns at once.
        val doCall = {
            if (appUserId.isNotBlank() && apiClient != null) {
                scope.launch { startCall(apiClient, appUserId, liveKitService, isStarting) }
            }
        }

        // Microphone permission is checked first; if both permissions are missing, one tap
        // requests only the microphone, and Bluetooth is checked on a later pass.
        if (!PermissionHelper.hasMicPermission(context)) {
            // No mic permission yet — defer the call and request it.
            pendingCall.value = doCall
            // Each tap overwrites pendingCall, so only the most recent deferred call is kept.
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // Mic already granted — still report a `microphone_permission_allow` event so host
            // apps get a consistent permission event stream.
            EmbedEvent.instance.event(
                EventKeys.ANALYTICS_DATA,
                mapOf(
                    "event_name" to "microphone_permission_allow",
                    "status" to "already_granted",
                ),
            )
            // This is reached only when the microphone permission is already granted, so the
            // already_granted event above is sent before the Bluetooth check, including when that
            // check defers the call.
            if (!PermissionHelper.hasBluetoothPermission(context)) {
                // BT permission missing — defer call, request BT
                pendingCall.value = doCall
                // This stores the same doCall in pendingCall before the BLUETOOTH_CONNECT request,
                // mirroring the microphone branch.
                btPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                // Both permissions are present, so the call starts immediately and pendingCall is
                // left unchanged.
                doCall()
            }
        }
    }
}
