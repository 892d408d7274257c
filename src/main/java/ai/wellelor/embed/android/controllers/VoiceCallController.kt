package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.livekit.LiveKitService
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.chat.TextSendFailure
import ai.wellelor.embed.core.chat.TextSendResult
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.session.AgentTriggerMode
import android.app.Activity
import kotlinx.coroutines.launch

/**
 * Voice-call orchestration. Owns the mic-permission front door and
 * delegates the actual connect / disconnect / text-send work to
 * [LiveKitService]. Resolves the user id, fetches the token through
 * [ai.wellelor.embed.core.api.EmbedApiClient], then hands the credentials to
 * [LiveKitService.connect].
 *
 * Entry points are null-safe pre-init and report their outcome through the
 * optional result callback.
 */
object VoiceCallController {

    /** True from a start's token fetch until it has handed the token to the service. */
    private var fetchingToken = false

    /**
     * Mic permission gates the call; Bluetooth is requested afterwards but never blocks it.
     * onResult gets false only when the mic is denied or a connection check fails.
     */
    fun startCall(
        activity: Activity,
        agentTriggerMode: AgentTriggerMode? = null,
        onResult: ((Boolean) -> Unit)?,
    ) {
        when {
            PermissionHelper.hasMicPermission(activity) -> {
                trackMicPermissionAllowed("already_granted")
                ensureBluetoothThenConnect(activity, agentTriggerMode, onResult)
            }
            else -> PermissionHelper.requestMicPermission(activity) { granted ->
                if (granted) {
                    trackMicPermissionAllowed("newly_granted")
                    ensureBluetoothThenConnect(activity, agentTriggerMode, onResult)
                } else {
                    // Denial is tracked here with context "start_call"; it bypasses fail(), which
                    // tags every failure "connect".
                    AnalyticsController.trackError("microphone_permission_denied", "start_call")
                    onResult?.invoke(false)
                }
            }
        }
    }

    /**
     * Fired once the user has resolved an `RECORD_AUDIO` grant — at both the
     * "already granted" and "newly granted" branches in [startCall]. The
     * `status` field tells the two cases apart.
     */
    internal fun trackMicPermissionAllowed(status: String) {
        EmbedEvent.instance.event(
            key = EventKeys.ANALYTICS_DATA,
            data = mapOf(
                "event_name" to "microphone_permission_allow",
                "status" to status,
            ),
        )
    }

    /**
     * Requests BLUETOOTH_CONNECT if it is missing. We always proceed to connect
     * regardless of the grant result.
     */
    private fun ensureBluetoothThenConnect(
        activity: Activity,
        agentTriggerMode: AgentTriggerMode?,
        onResult: ((Boolean) -> Unit)?,
    ) {
        if (PermissionHelper.hasBluetoothPermission(activity)) {
            // Passing null makes connectAgent fall back to the stored app user id.
            connectAgent(appUserId = null, agentTriggerMode = agentTriggerMode, onResult = onResult)
        } else {
            PermissionHelper.requestBluetoothPermission(activity) {
                // The grant result is ignored, so the call proceeds even without Bluetooth access.
                connectAgent(appUserId = null, agentTriggerMode = agentTriggerMode, onResult = onResult)
            }
        }
    }

    /**
     * Single connection gate: fetches the token for [appUserId] (or for the
     * stored app user id) and hands the credentials to
     * [LiveKitService.connect]. Reports any failure through [onResult].
     *
     * A non-blank explicit [appUserId] wins; otherwise the stored id is used.
     */
    fun connectAgent(
        appUserId: String? = null,
        agentTriggerMode: AgentTriggerMode? = null,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        if (!EmbedSDK.isInitialized()) {
            fail("EmbedSDK not initialized — call initialize() first", onResult)
            return
        }
        val client = EmbedSDK.apiClientOrNull() ?: run {
            fail("SDK not ready — API client unavailable", onResult); return
        }
        val context = EmbedSDK.appContextOrNull() ?: run {
            fail("SDK not ready — context unavailable", onResult); return
        }

        val service = LiveKitService.getInstance(context)
        val state = service.state.value
        // Connecting or fetching the token counts as in progress, so a second start during the
        // handshake is rejected.
        if (state.isConnected || state.isConnecting || fetchingToken) {
            fail("A call is already in progress", onResult); return
        }

        // Blank explicit ids fall through: appUserId = "  " uses the stored id, and if that is
        // blank too the call fails below.
        val resolvedUserId = appUserId?.takeIf { it.isNotBlank() } ?: EmbedSDK.storedAppUserId()
        if (resolvedUserId.isBlank()) {
            fail("appUserId unavailable — send a USER_DATA event before starting a call", onResult)
            return
        }

        // Latch the agent mode for this call before the token fetch starts.
        CallModeController.latch(agentTriggerMode, EmbedSDK.widgetConfig.value)
        // Everything after this runs asynchronously, so onResult fires after connectAgent has
        // already returned.
        fetchingToken = true
        EmbedSDK.getSdkScope().launch {
            val result = client.getTokenDetails(resolvedUserId)
            fetchingToken = false
            val details = result.data
            if (result.success && details != null) {
                service.connect(details.serverUrl, details.token)
                // Install a token refresher that re-fetches with the same
                // resolved id as the initial fetch.
                service.setTokenProvider {
                    // Uses the same resolved id as the first fetch; a failed or empty refresh
                    // yields null instead of a pair.
                    val refreshed = client.getTokenDetails(resolvedUserId)
                    refreshed.data?.takeIf { refreshed.success }?.let { details ->
                        details.serverUrl to details.token
                    }
                }
                // True means a token was fetched and connect was invoked, with the refresher
                // already installed.
                onResult?.invoke(true)
            } else {
                fail(result.error ?: "Failed to fetch call token", onResult)
            }
        }
    }

    /**
     * Logs an error event + invokes [onResult] with `false`.
     */
    private fun fail(message: String, onResult: ((Boolean) -> Unit)?) {
        AnalyticsController.trackError(message, "connect")
        onResult?.invoke(false)
    }

    fun endCall() {
        // Before init there is no context, so no service teardown happens, but the mode latch is
        // still released.
        EmbedSDK.appContextOrNull()?.let { LiveKitService.getInstance(it).endCall() }
        // Drop the per-call agent-mode latch so the next call re-evaluates it.
        CallModeController.release()
    }

    fun isCallActive(): Boolean {
        val context = EmbedSDK.appContextOrNull() ?: return false
        // A call that is still connecting is not counted as active.
        return LiveKitService.getInstance(context).state.value.isConnected
    }

    fun sendText(text: String, onResult: ((TextSendResult) -> Unit)?) {
        val context = EmbedSDK.appContextOrNull()
        if (context == null) {
            // Pre-init is reported as NOT_CONNECTED rather than as a separate failure.
            onResult?.invoke(TextSendResult.Failed(TextSendFailure.NOT_CONNECTED))
            return
        }
        LiveKitService.getInstance(context).sendChatText(text, onResult)
    }
}
