/*
 * Renders the expanded voice-agent card by passing fixed styling values and live call state into
 * ExpandedCard each time the composable is invoked. The call state comes in as Compose State
 * holders owned by the caller, so this class keeps no state of its own. User actions become
 * remembered callbacks that reach VoiceCallController, WidgetController and LiveKitService.
 * Starting a call may only record a deferred action in pendingCall and launch a permission
 * request, or set showMicDeniedDialogDelegate, rather than connect at once.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.VoiceCallController
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.livekit.LiveKitState
import ai.wellelor.embed.android.ui.components.ExpandedCard
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.api.models.WidgetConfig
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

internal class EmbedButtonExpandedContent(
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
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val btPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val liveKitService: LiveKitService,
    private val liveKitStateDelegate: State<LiveKitState>,
    private val isStartingDelegate: MutableState<Boolean>,
    private val dataTranscriptionDelegate: State<LiveKitService.DataTranscriptionPayload?>,
    private val callSecondsDelegate: MutableIntState,
    private val isSpeakingDelegate: State<Boolean>,
    private val configDelegate: State<WidgetConfig?>,
    private val pendingCall: MutableState<(() -> Unit)?>,
    private val showMicDeniedDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Reading each holder's value here subscribes this composition to it, so a change in call
        // state, transcription, timer or speaking status recomposes the card.
        val liveKitState = liveKitStateDelegate.value
        val isStarting = isStartingDelegate.value
        val dataTranscription = dataTranscriptionDelegate.value
        val callSeconds = callSecondsDelegate.intValue
        val isSpeaking = isSpeakingDelegate.value
        val config = configDelegate.value
        val bottomPadding = effectiveInset.bottom

        // Requests the microphone and Bluetooth permissions as needed before connecting the agent.
        val onStart = remember(appUserId, context, micPermissionLauncher, btPermissionLauncher) {
            fun startCall() {
                fun doCall() {
                    // With a blank user id nothing happens and isStarting stays false, so the
                    // button never shows a starting state for an anonymous user.
                    if (appUserId.isNotBlank()) {
                        isStartingDelegate.value = true
                        // The completion argument is ignored, so isStarting is cleared after both
                        // a successful and a failed connection.
                        VoiceCallController.connectAgent(appUserId) { _ ->
                            isStartingDelegate.value = false
                        }
                    }
                }

                if (!PermissionHelper.hasMicPermission(context)) {
                    val activity = findActivity(context)
                    // The denied dialog appears only when an activity is found, a denial was
                    // recorded earlier and the system reports the permission as permanently
                    // denied; in every other case the permission prompt is launched again.
                    if (
                        activity != null &&
                        PermissionHelper.wasMicDeniedBefore(context) &&
                        PermissionHelper.isPermanentlyDenied(activity, "android.permission.RECORD_AUDIO")
                    ) {
                        showMicDeniedDialogDelegate.value = true
                    } else {
                        // The call is stored before the prompt launches, so whoever handles the
                        // permission result can run it once access is granted.
                        pendingCall.value = ::doCall
                        micPermissionLauncher.launch("android.permission.RECORD_AUDIO")
                    }
                } else {
                    // Once the permission is held, any stored denial is cleared, so a later
                    // revocation counts as a first-time request rather than a permanent denial.
                    PermissionHelper.clearMicDenied(context)
                    VoiceCallController.trackMicPermissionAllowed("already_granted")
                    // Bluetooth is checked only after the microphone is granted, so a user missing
                    // both sees the microphone prompt first.
                    if (!PermissionHelper.hasBluetoothPermission(context)) {
                        pendingCall.value = ::doCall
                        btPermissionLauncher.launch("android.permission.BLUETOOTH_CONNECT")
                    } else {
                        doCall()
                    }
                }
            }
            ::startCall
        }

        val onToggleMic = remember(liveKitService) { { liveKitService.toggleMic() } }
        val onEndCall = remember {
            {
                // The call is ended before the widget collapses, and the silent collapse variant
                // is used here, unlike the plain collapse behind onCollapse.
                VoiceCallController.endCall()
                WidgetController.collapseSilently()
            }
        }
        val onCollapse = remember { { WidgetController.collapse() } }
        val onClearTranscription = remember(liveKitService) { { liveKitService.clearDataTranscription() } }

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
            liveKitState = liveKitState,
            isStarting = isStarting,
            dataTranscription = dataTranscription,
            callSeconds = callSeconds,
            isSpeaking = isSpeaking,
            config = config,
            expandedWidthFraction = expandedWidthFraction,
            bottomPadding = bottomPadding,
            onStart = onStart,
            onToggleMic = onToggleMic,
            onEndCall = onEndCall,
            onCollapse = onCollapse,
            onClearTranscription = onClearTranscription,
        )
    }
}
