/*
 * Renders the expanded call card. On each composition it reads call state, transcript, caption,
 * caption toggle, timer and config from Compose state holders, builds remembered click handlers
 * and passes all of it to ExpandedCard. The call button checks the microphone permission first and
 * then Bluetooth. When a prompt is needed, it stores the connect step in pendingCall before
 * launching the prompt. isStartingDelegate is set true just before connecting and reset by the
 * controller's completion callback.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.VoiceCallController
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.intelligence.findActivity
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.components.ExpandedCard
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.api.models.WidgetConfig

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Content builder for the expanded "card" state of [wellelorAgentEmbedButton].
 *
 * Reads the current call state from the delegates, builds the remembered
 * callbacks and renders a single [ExpandedCard].
 */
class EmbedButtonAnimatedContent(
    // Text
    private val agentName: String,
    private val agentType: String,
    private val buttonText: String,                                                  // ButtonText
    /** Bubble background gradient. */
    private val gradient: Brush,
    private val grad1: Color,
    private val cardBorderColor: Color?,        // Card border
    private val buttonColor: Color?,            // call btn
    private val buttonTextColor: Color,                                                       // Call btn text
    private val cardTextColor: Color,                                                         // Card text color
    private val viewCloseDelayMs: Long,

    // Speech bubble (caption tooltips)
    private val tooltipGradient: Brush,
    private val tooltipTextColor: Color,
    private val expandedWidthFraction: Float,
    /** User id passed to the agent connection; a blank id starts no call. */
    private val appUserId: String,
    /** Context for the permission checks and the activity lookup. */
    private val context: Context,
    /** Launcher that asks for the microphone permission. */
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    /** Launcher that asks for the Bluetooth connect permission. */
    private val btPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    // Active call deps
    private val liveKitService: LiveKitService,
    private val liveKitStateDelegate: State<LiveKitState>,
    private val isStartingDelegate: MutableState<Boolean>,
    private val dataTranscriptionDelegate: State<LiveKitService.DataTranscriptionPayload?>,
    private val latestCaptionDelegate: State<LiveKitService.CaptionLine?>,
    private val captionsEnabledDelegate: State<Boolean>,
    private val callSecondsDelegate: MutableIntState,
    private val configDelegate: State<WidgetConfig?>,
    /** Call to run once a pending permission request has been granted. */
    private val pendingCall: MutableState<(() -> Unit)?>,
    private val showMicDeniedDialogDelegate: MutableState<Boolean>,
) {

    // Reading each holder's value inside this composable subscribes the composition to it, so any
    // change in call state, captions or the timer recomposes and redraws the card.
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Active call deps
        val liveKitState = liveKitStateDelegate.value
        // This flag is written by the call handler below, so the card sees true while the agent
        // connection is in progress.
        val isStarting = isStartingDelegate.value
        val dataTranscription = dataTranscriptionDelegate.value
        val latestCaption = latestCaptionDelegate.value
        val captionsEnabled = captionsEnabledDelegate.value
        val callSeconds = callSecondsDelegate.intValue
        val config = configDelegate.value

        // ── Lifted closures ────────────────────────────────────────────────
        val onCallClick = remember(appUserId, context, micPermissionLauncher, btPermissionLauncher) {
            {
                // Built fresh on each click and either run at once or stored in pendingCall for
                // later. With a blank appUserId it does nothing: the starting flag is not set and
                // no connection begins.
                val doCall: () -> Unit = {
                    if (appUserId.isNotBlank()) {
                        // Set before connectAgent so the card shows the starting state during
                        // connection. Only the callback passed to connectAgent clears it.
                        isStartingDelegate.value = true
                        // The lambda passed to connectAgent is the only place the starting flag
                        // returns to false.
                        VoiceCallController.connectAgent(appUserId) { isStartingDelegate.value = false }
                    }
                }
                // Bluetooth is checked only in the mic-granted branch. A click that needs the mic
                // prompt stores doCall without checking Bluetooth here.
                if (!PermissionHelper.hasMicPermission(context)) {
                    // If findActivity returns null, the let block is skipped and the elvis yields
                    // false, so the normal prompt is launched instead of the dialog.
                    val denied = findActivity(context)
                        ?.let {
                            // Counts as denied only when a previous denial was recorded and the
                            // activity check also reports permanent denial.
                            PermissionHelper.wasMicDeniedBefore(context) &&
                                PermissionHelper.isPermanentlyDenied(it, Manifest.permission.RECORD_AUDIO)
                        }
                        ?: false
                    // Example: denied before and permanently denied gives the dialog. Denied
                    // before but prompt still allowed gives a new prompt with doCall pending.
                    if (denied) {
                        // Permanently denied — the system prompt will not show again,
                        // so the mic-denied dialog is shown instead.
                        showMicDeniedDialogDelegate.value = true
                    } else {
                        // Ask for the permission and run the call once it is granted.
                        pendingCall.value = doCall
                        // The result arrives asynchronously, so doCall must already be in
                        // pendingCall before the launch.
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                } else {
                    // The mic is granted at this point, so any recorded earlier denial is cleared
                    // and the grant is reported with the "already_granted" source.
                    PermissionHelper.clearMicDenied(context)
                    VoiceCallController.trackMicPermissionAllowed("already_granted")
                    // Example: mic granted but Bluetooth missing stores doCall and shows the
                    // Bluetooth prompt. With both granted, the call starts immediately.
                    if (!PermissionHelper.hasBluetoothPermission(context)) {
                        pendingCall.value = doCall
                        btPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    } else {
                        doCall()
                    }
                }
            }
        }
        // Keyed on liveKitService so the lambda keeps its identity across recompositions. A
        // different service instance rebuilds it.
        val onToggleMic = remember(liveKitService) {
            { liveKitService.toggleMic() }
        }
        val onToggleCaptions = remember(liveKitService) {
            { liveKitService.toggleCaptions() }
        }
        // Has no keys because it calls only the controller objects, so one instance lasts for the
        // life of this composition.
        val onEndCall = remember {
            {
                // The call is ended first, and then the widget is collapsed through
                // collapseSilently rather than collapse.
                VoiceCallController.endCall()
                WidgetController.collapseSilently()
            }
        }
        // The plain collapse path, separate from the silent collapse used after ending a call.
        val onCollapse = remember {
            { WidgetController.collapse() }
        }
        // Clears the service's data transcription payload. Like the other service handlers, it is
        // rebuilt only when liveKitService changes.
        val onClearTranscription = remember(liveKitService) {
            { liveKitService.clearDataTranscription() }
        }

        // Expanded card, rendered inside the AnimatedVisibility scope.

        ExpandedCard(
            agentName = agentName,
            agentType = agentType,
            buttonText = buttonText,
            gradient = gradient,
            grad1 = grad1,
            cardBorderColor = cardBorderColor,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            cardTextColor = cardTextColor,
            viewCloseDelayMs = viewCloseDelayMs,
            state = liveKitState,
            isStarting = isStarting,
            dataTranscription = dataTranscription,
            latestCaption = latestCaption,
            captionsEnabled = captionsEnabled,
            tooltipGradient = tooltipGradient,
            tooltipTextColor = tooltipTextColor,
            callSeconds = callSeconds,
            config = config,
            expandedWidthFraction = expandedWidthFraction,
            onCallClick = onCallClick,
            onToggleMic = onToggleMic,
            onToggleCaptions = onToggleCaptions,
            onEndCall = onEndCall,
            onCollapse = onCollapse,
            onClearTranscription = onClearTranscription
        )
    }
}
