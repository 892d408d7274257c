package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.android.EmbedOverlayRegistry
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.controllers.AvatarModeController
import ai.wellelor.embed.android.controllers.CallModeController
import ai.wellelor.embed.android.controllers.SdkBackCallbackRegistry
import ai.wellelor.embed.android.intelligence.AgentHostView
import ai.wellelor.embed.android.intelligence.AndroidActionDispatcher
import ai.wellelor.embed.android.intelligence.AndroidCaptureSource
import ai.wellelor.embed.android.intelligence.AndroidGestureInjector
import ai.wellelor.embed.android.intelligence.AndroidHighlightSink
import ai.wellelor.embed.android.intelligence.AndroidIdleSignal
import ai.wellelor.embed.android.intelligence.AndroidInteractionTrigger
import ai.wellelor.embed.android.intelligence.AndroidNodeRegistry
import ai.wellelor.embed.android.intelligence.AndroidOverlayTrigger
import ai.wellelor.embed.android.intelligence.AndroidScrollTrigger
import ai.wellelor.embed.android.intelligence.ComposeSemanticsAccess
import ai.wellelor.embed.android.intelligence.DebugUiGraphFileTransport
import ai.wellelor.embed.android.intelligence.NavStackProbeRegistry
import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.avatar.parsePanelMessage
import ai.wellelor.embed.core.chat.AgentControlAction
import ai.wellelor.embed.core.chat.agentControlPayload
import ai.wellelor.embed.core.chat.parseAgentControlReply
import ai.wellelor.embed.core.chat.OutboundTextQueue
import ai.wellelor.embed.core.chat.PendingText
import ai.wellelor.embed.core.chat.sanitizeChatText
import ai.wellelor.embed.core.chat.TextSendFailure
import ai.wellelor.embed.core.chat.TextSendResult
import ai.wellelor.embed.core.events.AgentEvent
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.foundation.currentTimestamp
import ai.wellelor.embed.core.foundation.generateUUID
import ai.wellelor.embed.core.intelligence.MissionRuntimeBridge
import ai.wellelor.embed.core.intelligence.AgentRuntimeHandle
import ai.wellelor.embed.core.intelligence.attachRuntime
import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.intelligence.cache.UiGraphTransport
import ai.wellelor.embed.core.intelligence.config.isActionIntelligenceEnabled
import ai.wellelor.embed.core.session.MediaMode
import ai.wellelor.embed.core.session.effectiveMediaMode
import ai.wellelor.embed.core.session.mediaStateFrame
import ai.wellelor.embed.core.session.shouldPublishMediaState
import ai.wellelor.embed.core.transcript.ConversationTranscript

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver

import androidx.activity.ComponentActivity

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamTextOptions
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class LiveKitService private constructor(
    private val context: Context
) {

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others, such as the
     * room observer, ticker or sends. All work, including state writes, runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val roomMutex = Mutex()

    // ── Mission runtime bridge ───────────────────────────────────────────────
    // Started once when the service is created. Capture requests go to the
    // attached agent runtime, falling back to the UI-tree trigger when no
    // runtime is attached. Outbound frames share the agent's send path.
    private val missionBridge: MissionRuntimeBridge = MissionRuntimeBridge(
        scope = scope,
        onUiTreeRequest = { reason ->
            val handle = agentHandle
            if (handle != null) {
                handle.pushRequested(reason)
            } else {
                // With no runtime attached, a capture request falls back to a UI-tree refresh.
                _uiTreeTrigger.tryEmit(true)
            }
            Unit
        },
        transport = { payload -> sendData(payload) }
    )

    // ── Agent action runtime ─────────────────────────────────────────────────
    // Set by attachAgentRuntime; null while no runtime is attached.
    private var agentHandle: AgentRuntimeHandle? = null

    init {
        missionBridge.start()
    }

    fun attachAgentRuntime(hostView: View): AgentRuntimeHandle {
        // Point the shared host-view registry at the attached view.
        AgentHostView.update(hostView)
        // The host-view registry is updated even when a runtime already exists. The existing
        // handle is still returned, and it keeps the view it was built with.
        agentHandle?.let { return it }
        val density = hostView.resources.displayMetrics.density
        val handle = missionBridge.attachRuntime(
            scope = scope,
            snapshotSource = AndroidCaptureSource(hostView = hostView),
            dispatcher = AndroidActionDispatcher(hostView = hostView, density = density),
            generation = { AndroidNodeRegistry.currentGeneration },
            now = { SystemClock.elapsedRealtime() },
            gestureInjector = AndroidGestureInjector(hostView = hostView, density = density),
            highlightSink = AndroidHighlightSink(density = density),
            idleSignal = AndroidIdleSignal(),
            navStackProbe = AgentNavStackProbe(),
            navGoBack = { NavStackProbeRegistry.goBack() },
            systemBack = {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // Pressing back through OnBackPressedDispatcher must happen on the main
                    // thread, so calls from any other thread report false and do nothing.
                    EmbedLog.providerW("back: refused — the back rung ran off the main thread")
                    return@attachRuntime false
                }
                val contentRoot = EmbedOverlayRegistry.baseContentRoot()
                    ?: return@attachRuntime false
                val activity = ComposeSemanticsAccess.activityOf(contentRoot) as? ComponentActivity
                    ?: return@attachRuntime false
                // A finishing or destroyed activity is not pressed.
                if (activity.isDestroyed || activity.isFinishing) {
                    return@attachRuntime false
                }
                // Never exit the app: press back only while an enabled callback
                // will consume it or the activity is not the task root.
                SdkBackCallbackRegistry.withSdkBackSuppressed {
                    // Back is pressed only when an enabled callback will take it, or when
                    // finishing this activity still leaves another one in the task. Otherwise the
                    // press would close the app.
                    val canConsume = activity.onBackPressedDispatcher.hasEnabledCallbacks() ||
                        !activity.isTaskRoot
                    if (!canConsume) {
                        EmbedLog.provider("back: refused — would exit the app (task root, no callbacks)")
                        return@withSdkBackSuppressed false
                    }
                    activity.onBackPressedDispatcher.onBackPressed()
                    true
                }
            },
            uiGraphTransport = run {
                // When the debug transport is active, ui-graph payloads are also
                // written to a local file while still being sent to the backend.
                val http: UiGraphTransport = UiGraphHttpTransport
                if (DebugUiGraphFileTransport.isActive()) {
                    EmbedLog.liveKit("⚠ DEBUG ui-graph capture ON — payloads ALSO written to ${DebugUiGraphFileTransport.pathFor(context)} (and still sent to the backend)")
                    DebugUiGraphFileTransport(context, http)
                } else {
                    http
                }
            },
            cacheAppUserId = { EmbedSDK.storedAppUserId() },
            cacheClock = { currentTimestamp() },
            cacheElapsedMs = { SystemClock.elapsedRealtime() }
        )
        handle.start()
        // Push triggers: host scrolls, user interactions and window-focus changes each schedule a
        // snapshot push (and a cache capture). Scrollables can only be told apart once laid out,
        // so the host is watched again after each layout; watch skips views it already watches.
        // The listener leaves with the first layout after this runtime is detached.
        val scrollTrigger = AndroidScrollTrigger()
        handle.installTriggers(scrollTrigger, AndroidInteractionTrigger(scope), AndroidOverlayTrigger(scope))
        hostView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (agentHandle === handle) scrollTrigger.watch(ComposeSemanticsAccess.hostContentRootOf(hostView))
                else hostView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        agentHandle = handle
        EmbedLog.liveKit("agent runtime ATTACHED — running=${handle.isRunning} (enabled=${isActionIntelligenceEnabled()})")
        return handle
    }

    fun agentRuntimeOrNull(): AgentRuntimeHandle? = agentHandle

    fun detachAgentRuntime() {
        agentHandle?.stop()
        agentHandle = null
    }

    // ── Camera / network-aware video ─────────────────────────────────────────
    // Remote video is subscribed only while the call wants video AND the
    // network gate allows it; otherwise the call stays audio-only.

    /// Remote video publications whose subscription the controller toggles.
    /// Re-read from the remote participants on every call.
    internal fun videoPublications(): List<VideoPublicationHandle> =
        (room?.remoteParticipants?.values.orEmpty())
            .flatMap { it.trackPublications.values }
            .filterIsInstance<RemoteTrackPublication>()
            .filter { it.kind == Track.Kind.VIDEO }
            .map { RemoteVideoPublicationHandle(it) }

    /// Sets the desired video subscription state.
    internal fun setVideoSubscription(wanted: Boolean, reason: String) {
        videoSubscription.setDesired(wanted, reason)
    }

    internal fun isVideoSubscriptionWanted(): Boolean = videoSubscription.isVideoWanted()

    /// Debounced "should video play" signal.
    internal val isVideoWanted: StateFlow<Boolean> get() = videoSubscription.isVideoWantedFlow
    internal val videoSubscription: VideoSubscriptionController = VideoSubscriptionController(
        ::videoPublications,
        { _avatarVideoTrack.value = null },
        { message -> EmbedLog.liveKit(message) }
    )

    private val videoGate = NetworkVideoGateDriver(
        quality = { _state.value.connectionQuality },
        applyVideoWanted = { networkAllows, reason ->
            // Subscribe remote video only while the call wants video AND the
            // network allows it.
            val wantVideo = networkAllows && CallModeController.config.value.wantsVideo
            videoSubscription.setDesired(wantVideo, reason)
            // Announce the resulting media mode (debounced).
            publishMediaState(wantVideo, reason)
        },
        log = { msg -> EmbedLog.liveKit(msg) }
    )
    private var videoGateJob: Job? = null

    private var room: Room? = null
    private var roomObserverJob: Job? = null
    internal var connectionAttempts = 0
    private val MAX_RECONNECT_ATTEMPTS = 3
    private var lastServerUrl: String = ""
    private var lastToken: String = ""

    /// Fetches a fresh (serverUrl, token) pair. When set, it is called before
    /// every auto-reconnect so the reconnect uses current credentials.
    private var tokenProvider: (suspend () -> Pair<String, String>?)? = null

    fun setTokenProvider(provider: suspend () -> Pair<String, String>?) { tokenProvider = provider }

    internal val _state = MutableStateFlow(LiveKitState())
    val state: StateFlow<LiveKitState> = _state.asStateFlow()

    data class DataTranscriptionPayload(
        val type: String,
        val list: List<String>,
        val delay: Long
    )

    private val _dataTranscription = MutableStateFlow<DataTranscriptionPayload?>(null)
    val dataTranscription: StateFlow<DataTranscriptionPayload?> = _dataTranscription.asStateFlow()

    // ── Live captions ────────────────────────────────────────────────────────
    data class CaptionLine(
        val id: String,
        val text: String,
        val isUser: Boolean,
        val isFinal: Boolean
    )

    internal val conversation = ConversationTranscript()

    internal val _latestCaption = MutableStateFlow<CaptionLine?>(null)
    val latestCaption: StateFlow<CaptionLine?> = _latestCaption.asStateFlow()

    internal val _transcriptLines = MutableStateFlow<List<CaptionLine>>(emptyList())
    val transcriptLines: StateFlow<List<CaptionLine>> = _transcriptLines.asStateFlow()

    private val _captionsEnabled = MutableStateFlow(false)
    val captionsEnabled: StateFlow<Boolean> = _captionsEnabled.asStateFlow()

    // ── Call-time chat outbound (reliable text on the `lk.chat` topic) ───────
    // Single-flight so typed messages land on the backend in order, with a
    // bounded queue so a reconnect doesn't drop what the user typed.
    private val chatSendMutex = Mutex()
    private val pendingChatText = OutboundTextQueue()

    // ── Agent pause / interrupt ──────────────────────────────────────────────
    private val _agentPaused = MutableStateFlow(false)
    val agentPaused: StateFlow<Boolean> = _agentPaused.asStateFlow()
    private val agentControlMutex = Mutex()

    /**
     * The mic state captured when the agent was paused, so resume only
     * re-opens a mic that the pause closed. Cleared on resume and at call end.
     * Mutated under [agentControlMutex].
     */
    private var micStateBeforePause: Boolean? = null

    /** Emits when the UI tree should be refreshed immediately (e.g. backend request_ui_tree). */
    internal val _uiTreeTrigger = MutableSharedFlow<Boolean>(replay = 1, extraBufferCapacity = 4)
    val uiTreeTrigger: SharedFlow<Boolean> = _uiTreeTrigger.asSharedFlow()

    // ── Avatar state ─────────────────────────────────────────────────────────

    /** True while a remote participant has an active audio track. */
    internal val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    /** The remote avatar video track, or null when none is active. */
    internal val _avatarVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val avatarVideoTrack: StateFlow<VideoTrack?> = _avatarVideoTrack.asStateFlow()

    /** Previous local speaking state, used for speaking inference. */
    internal var lastLocalSpeaking = false

    fun toggleCaptions() { _captionsEnabled.value = !_captionsEnabled.value }

    /** Clear live caption and per-call chat state when the call ends. */
    private fun clearLiveCaptions() {
        conversation.clear()
        _latestCaption.value = null
        _transcriptLines.value = emptyList()
        _captionsEnabled.value = false
        // Queued chat and a paused agent must not carry into the next call.
        pendingChatText.clear()
        _agentPaused.value = false
        micStateBeforePause = null
    }

    /**
     * Send a call-time text message to the agent on the `lk.chat` topic.
     * [onResult], if given, receives the [TextSendResult] once the send settles.
     */
    fun sendChatText(text: String, onResult: ((TextSendResult) -> Unit)?) {
        // onResult runs on the main thread once the send has been sent, queued or has failed.
        scope.launch { onResult?.invoke(sendChatText(text)) }
    }

    /**
     * Suspend variant.
     *
     * Single-flight: a mutex serializes room writes so typed messages hit the
     * wire in order. While the room is reconnecting the text is buffered (see
     * [OutboundTextQueue]) and flushed by [flushPendingChatText] once the room
     * is connected again. Text that is neither sent nor queued is not echoed.
     */
    suspend fun sendChatText(text: String): TextSendResult {
        val clean = sanitizeChatText(text)
            ?: return TextSendResult.Failed(TextSendFailure.EMPTY)
        // The local_ prefix keeps ids of echoed local messages apart in the transcript.
        val id = "local_${generateUUID()}"
        return chatSendMutex.withLock {
            // Lock order is always chatSendMutex (or agentControlMutex) first, then roomMutex held
            // only long enough to read the room. While connect is dialing it holds roomMutex, so
            // this line waits for the dial to finish.
            val currentRoom = roomMutex.withLock { room }
            val phase = _state.value
            // Buffer only while a room exists and is reconnecting (it stays connected meanwhile);
            // otherwise offline.
            if (currentRoom == null || !phase.isConnected || phase.isConnecting) {
                if (currentRoom == null || !phase.isConnecting) {
                    EmbedLog.liveKitW("sendChatText REJECTED — no active call")
                    return TextSendResult.Failed(TextSendFailure.NOT_CONNECTED)
                }
                if (!pendingChatText.enqueue(PendingText(id, clean))) {
                    EmbedLog.liveKitW("sendChatText REJECTED — reconnect buffer full (${pendingChatText.capacity})")
                    return TextSendResult.Failed(TextSendFailure.QUEUE_FULL)
                }
                // Queued text is echoed into the transcript immediately, before it reaches the
                // wire. The id links the echo to the later write.
                echoLocalChatText(id, clean)
                EmbedLog.liveKit("sendChatText QUEUED — room reconnecting (pending=${pendingChatText.size})")
                return TextSendResult.Queued(id)
            }
            echoLocalChatText(id, clean)
            writeChatText(currentRoom, id, clean)
        }
    }

    /** Write one chat payload and map the outcome to a [TextSendResult]. */
    private suspend fun writeChatText(
        currentRoom: Room,
        id: String,
        text: String
    ): TextSendResult {
        // sendText returns a Result, and getOrThrow folds its failure into this runCatching.
        val result = runCatching {
            currentRoom.localParticipant
                .sendText(text, StreamTextOptions(topic = "lk.chat"))
                .getOrThrow()
        }
        return result.fold(
            onSuccess = {
                EmbedLog.liveKit("sendChatText OK topic='lk.chat' bytes=${text.toByteArray(Charsets.UTF_8).size}")
                TextSendResult.Sent(id)
            },
            onFailure = { e ->
                EmbedLog.liveKitW("sendChatText FAILED — ${e::class.simpleName}: ${e.message}")
                TextSendResult.Failed(TextSendFailure.TRANSPORT_ERROR, e.message)
            }
        )
    }

    /**
     * Flush buffered sends in FIFO order once the room is connected again.
     * No-op when nothing is buffered.
     */
    internal fun flushPendingChatText() {
        scope.launch {
            chatSendMutex.withLock {
                if (pendingChatText.isEmpty) return@withLock
                val currentRoom = roomMutex.withLock { room }
                if (currentRoom == null || !_state.value.isConnected) {
                    // Not connected yet — keep buffering.
                    return@withLock
                }
                val queued = pendingChatText.drain()
                EmbedLog.liveKit("flushing ${queued.size} queued chat message(s) after reconnect")
                // Writes run one at a time under chatSendMutex, so the backend receives them in
                // FIFO order. Results of flushed writes are only logged; no caller receives them.
                queued.forEach { writeChatText(currentRoom, it.id, it.text) }
            }
        }
    }

    /**
     * Pause / resume the agent by sending `agent_control` over RPC. Without a
     * connected room the paused flag is reset and nothing is sent. Pause mutes
     * the mic (remembering its previous state); resume re-opens it only when
     * the pause closed it. The local flag flips right away and is reconciled
     * with the backend's reply in [sendAgentControl].
     *
     * Single-flight via [agentControlMutex].
     */
    fun setAgentPaused(paused: Boolean) {
        scope.launch {
            agentControlMutex.withLock {
            // A request for the state already held is a no-op, so repeated pause taps send no
            // extra RPCs.
            if (_agentPaused.value == paused) return@withLock
            val currentRoom = roomMutex.withLock { room }
            if (currentRoom == null || !_state.value.isConnected) {
                // Without a connected room the flag is forced to false even when a pause was
                // requested, because nothing on the backend can hold the pause.
                _agentPaused.value = false // revert — nothing to control
                micStateBeforePause = null
                return@withLock
            }

            if (paused) {
                // The mic state is recorded before muting, so a resume re-opens the mic only if it
                // was open when the pause began.
                micStateBeforePause = _state.value.isMicEnabled
                if (_state.value.isMicEnabled) setMicEnabled(false)
            } else {
                if (micStateBeforePause == true) setMicEnabled(true)
                micStateBeforePause = null
            }
            // The flag flips before the RPC is sent. A parsable reply may overwrite it, while a
            // failed or unparsable reply leaves the optimistic value in place.
            _agentPaused.value = paused

            val action = if (paused) AgentControlAction.PAUSE else AgentControlAction.RESUME
            sendAgentControl(currentRoom, action)
            } // agentControlMutex
        }
    }

    /**
     * Resolve the agent participant, invoke the `agent_control` RPC, and
     * reconcile [_agentPaused] with the backend's reply.
     */
    private suspend fun sendAgentControl(currentRoom: Room, action: AgentControlAction) {
        // The first participant of kind AGENT is taken as the RPC target. With none present,
        // nothing is sent and the local flag stays flipped.
        val agentIdentity = currentRoom.remoteParticipants.values
            .firstOrNull { it.kind == Participant.Kind.AGENT }
            ?.identity
        if (agentIdentity == null) {
            EmbedLog.liveKitW("agent_control ${action.wire} SKIPPED — no agent participant in room")
            return
        }
        runCatching {
            currentRoom.localParticipant.performRpc(
                destinationIdentity = agentIdentity,
                method = "agent_control",
                payload = agentControlPayload(action),
                responseTimeout = AGENT_CONTROL_TIMEOUT
            )
        }.onSuccess { reply ->
            EmbedLog.liveKit("agent_control ${action.wire} OK → '$reply'")
            // The reply carries the backend's paused state when it can be parsed.
            parseAgentControlReply(reply)?.let { _agentPaused.value = it }
        }.onFailure { e ->
            EmbedLog.liveKitW("agent_control ${action.wire} FAILED — ${e::class.simpleName}: ${e.message}")
        }
    }

    /**
     * Re-send pause while we believe the agent is paused, so a reconnect
     * doesn't silently un-pause it.
     */
    internal fun reassertAgentPaused() {
        // The flag is checked before launching and again under the mutex, so a pause that ends
        // while the launch waits for it gets no PAUSE re-sent.
        if (!_agentPaused.value) return
        scope.launch {
            agentControlMutex.withLock {
                if (!_agentPaused.value) return@withLock
                val currentRoom = roomMutex.withLock { room } ?: return@withLock
                sendAgentControl(currentRoom, AgentControlAction.PAUSE)
            }
        }
    }

    /**
     * Mirror a just-sent message into the transcript as a user line + caption.
     */
    private fun echoLocalChatText(id: String, text: String) {
        conversation.addLocal(id, text)
        _transcriptLines.value = conversation.lines.map { line ->
            CaptionLine(line.id, line.text, line.isUser, line.isFinal)
        }
        _latestCaption.value = conversation.latest?.let { line ->
            CaptionLine(line.id, line.text, line.isUser, line.isFinal)
        }
    }

    /**
     * Ids of missions currently running on the device.
     */
    val missionActivity: StateFlow<Set<String>>
        get() = missionBridge.activeMissions

    /**
     * Pulses emitted by the mission runtime.
     */
    val missionPulse: SharedFlow<String>
        get() = missionBridge.missionPulse

    /**
     * Kept for compatibility; does nothing.
     */
    fun clearUIAction() {}

    /**
     * Trigger an immediate UI tree refresh.
     */
    fun requestUITreeRefresh() {
        _uiTreeTrigger.tryEmit(true)
    }

    /**
     * Initialize [renderer] with the current room, if any.
     */
    fun initVideoRenderer(renderer: TextureViewRenderer) {
        // Without a room this does nothing, and the renderer stays uninitialized.
        room?.initVideoRenderer(renderer)
    }

    fun connect(serverUrl: String, token: String) {
        // This guard makes a second connect during a dial or a live call a no-op. handleDisconnect
        // resets the state first, so its reconnect passes this check.
        if (_state.value.isConnected || _state.value.isConnecting) return
        lastServerUrl = serverUrl
        lastToken = token
        // The counter grows on every connect and is reset only by endCall, cleanup or a terminal
        // disconnect, never by a successful connect. It therefore caps auto-reconnects across the
        // whole call: the first connect makes it 1, two reconnects make it 3, and after the next
        // unintentional drop no further reconnect is made.
        connectionAttempts++
        _dataTranscription.value = null
        clearLiveCaptions()
        _avatarVideoTrack.value = null
        // The error is cleared at the start of each dial, so a stale failure message does not
        // outlive a new attempt.
        _state.value = _state.value.copy(isConnecting = true, errorMessage = null)

        scope.launch {
            roomMutex.withLock {
                var createdRoom: Room? = null
                try {
                    // Preferred audio routing: BT headset > wired headset >
                    // speakerphone > earpiece.
                    val audioHandler = AudioSwitchHandler(context).apply {
                        preferredDeviceList = listOf(
                            AudioDevice.BluetoothHeadset::class.java,
                            AudioDevice.WiredHeadset::class.java,
                            AudioDevice.Speakerphone::class.java,
                            AudioDevice.Earpiece::class.java
                        )
                    }

                    val liveKitRoom = LiveKit.create(
                        appContext = context,
                        options = RoomOptions(adaptiveStream = true, dynacast = true),
                        overrides = LiveKitOverrides(
                            audioOptions = AudioOptions(audioHandler = audioHandler)
                        )
                    ).also { createdRoom = it }

                    liveKitRoom.connect(url = serverUrl, token = token)
                    // The room is published only after connect returns. Until then, senders that
                    // read the room see null and are rejected rather than queued.
                    room = liveKitRoom

                    // The mic follows the state, so a mute made while dialing holds.
                    liveKitRoom.localParticipant.setMicrophoneEnabled(_state.value.isMicEnabled)

                    callStartTimeMs = System.currentTimeMillis()
                    _state.value = _state.value.copy(isConnecting = false, isConnected = true)
                    startVideoGateTicker()
                    // Announce the initial media mode and follow the avatar
                    // surface so full-screen changes re-publish the mode.
                    publishInitialMediaState("call started")
                    startAvatarVisibilityWatch()
                    EmbedLog.liveKit("Room connected — participants=${liveKitRoom.remoteParticipants.size}")

                    // Emit AGENT_CONNECTED so host app can track call start
                    EmbedEvent.instance.agentEvent.emit(AgentEvent.AGENT_CONNECTED, mapOf(
                        "timestamp" to isoTimestamp(),
                        "metadata" to mapOf("callDuration" to 0L),
                        "server_url" to serverUrl
                    ))

                    // Analytics: user engaged
                    EmbedEvent.instance.event(EventKeys.ANALYTICS_DATA, mapOf(
                        "event_name" to "agent_conversation_started"
                    ))

                    // The collect never returns, so it runs in its own job outside roomMutex.
                    roomObserverJob = scope.launch { observeRoomEvents(liveKitRoom) }

                } catch (e: Throwable) {
                    // Errors end the dial too (a WebRTC native library or class that cannot load),
                    // rather than leaving it connecting. A room that never went live is released.
                    runCatching { createdRoom?.takeIf { it !== room }?.release() }
                    if (e.message?.contains("SDP", ignoreCase = true) == true) {
                        // Pinning the counter at the cap stops handleDisconnect from
                        // auto-reconnecting until something resets it. A later manual connect
                        // pushes the counter past the cap, so that call will not auto-reconnect
                        // either.
                        connectionAttempts = MAX_RECONNECT_ATTEMPTS
                    }
                    _state.value = _state.value.copy(
                        isConnecting = false,
                        errorMessage = e.message ?: "Connection failed"
                    )
                }
            }
        }
    }

    fun endCall() {
        scope.launch {
            roomMutex.withLock {
                // This is read before the state reset below, so AGENT_DISCONNECTED fires only for
                // calls that actually connected.
                val wasConnected = _state.value.isConnected
                // Calculate call duration for event metadata
                val callDuration = if (callStartTimeMs > 0) (System.currentTimeMillis() - callStartTimeMs) / 1000 else 0L
                callStartTimeMs = 0L

                cancelRoomObserver()
                // The observer is cancelled before disconnecting so the Disconnected event never
                // reaches handleDisconnect; without this, ending a call would also run the
                // reconnect-or-teardown path and could emit AGENT_DISCONNECTED a second time.
                room?.disconnect()
                room = null
                connectionAttempts = 0
                _isSpeaking.value = false
                // A fresh LiveKitState drops every connection, mic and error field at once.
                _state.value = LiveKitState()
                _dataTranscription.value = null
                clearLiveCaptions()
                _avatarVideoTrack.value = null
                stopVideoGateTicker()
                stopAvatarVisibilityWatch()
                // Drop video subscriptions + desired flags so a follow-up call
                // starts from audio-only.
                videoGate.reset()
                videoSubscription.reset()
                // Forget the announced mode so the next call re-publishes its
                // initial intent.
                lastSentMediaMode = null
                CallModeController.release()

                // Emit AGENT_DISCONNECTED only when a call was connected
                if (wasConnected) {
                    EmbedEvent.instance.agentEvent.emit(AgentEvent.AGENT_DISCONNECTED, mapOf(
                        "timestamp" to isoTimestamp(),
                        "metadata" to mapOf("callDuration" to callDuration)
                    ))
                }
            }
        }
    }

    fun setMicEnabled(enabled: Boolean) {
        // The state flips optimistically before the SDK call and is reverted with an error message
        // if that call throws.
        val previous = _state.value.isMicEnabled
        _state.value = _state.value.copy(isMicEnabled = enabled)
        scope.launch {
            try {
                // With no room the flipped state is kept, so a later connect sees the requested
                // mic state.
                val currentRoom = room ?: return@launch
                currentRoom.localParticipant.setMicrophoneEnabled(enabled)
            } catch (e: Exception) {
                // Revert the optimistic state flip.
                _state.value = _state.value.copy(
                    isMicEnabled = previous,
                    errorMessage = e.message ?: "Mic toggle failed"
                )
            }
        }
    }

    fun toggleMic() {
        setMicEnabled(!_state.value.isMicEnabled)
    }

    /**
     * Publish a payload onto the LiveKit data channel (reliable), retrying
     * with exponential backoff per the configured data-channel settings.
     */
    fun sendData(payload: String) {
        scope.launch {
            val currentRoom = roomMutex.withLock { room }
            if (currentRoom == null) {
                EmbedLog.liveKitW("sendData SKIPPED — no room (agent not connected)")
                EmbedLog.liveKit("sendData: SKIPPED — no active room (not connected)")
                return@launch
            }

            val bytes = payload.toByteArray(Charsets.UTF_8)
            // Log the message type instead of the full body.
            val msgType = try {
                val type = org.json.JSONObject(payload).optString("type", "")
                if (type.isNotEmpty()) "type='$type'" else "${bytes.size} bytes"
            } catch (_: Throwable) { "${bytes.size} bytes (non-JSON)" }

            val dc = uiActionConfig.get().dataChannel
            // At least one attempt is always made, even when the configured count is zero or
            // negative.
            val maxAttempts = dc.maxSendAttempts.coerceAtLeast(1)
            var lastError: Exception? = null
            for (attempt in 1..maxAttempts) {
                try {
                    currentRoom.localParticipant.publishData(
                        data = bytes,
                        reliability = DataPublishReliability.RELIABLE
                    ).onFailure { throw it as? Exception ?: Exception(it) }
                    EmbedLog.liveKit("publishData OK $msgType size=${bytes.size} attempt=$attempt → backend (LiveKit data channel)")
                    EmbedLog.liveKit("sendData: OK — published $msgType (${bytes.size} bytes) attempt=$attempt")
                    return@launch
                } catch (e: Exception) {
                    lastError = e
                    EmbedLog.liveKitW("publishData retry $attempt/$maxAttempts: ${e.message}")
                    EmbedLog.liveKit("sendData: retry $attempt/$maxAttempts failed: ${e.message}")
                    if (attempt < maxAttempts) {
                        // Exponential backoff from the configured base.
                        delay(dc.retryBackoffBaseMs * (1L shl (attempt - 1)))
                    }
                }
            }
            EmbedLog.liveKitW("publishData FAILED after $maxAttempts attempts ($msgType): ${lastError?.message}")
            EmbedLog.liveKitW("sendData: FAILED after $maxAttempts attempts ($msgType): ${lastError?.message}")
        }
    }

    fun clearDataTranscription() {
        _dataTranscription.value = null
    }

    /**
     * Show the typing indicator after a local form fill, then clear the view.
     * Does not call the agent.
     */
    fun showFormFillTypingIndicator(message: String, viewCloseDelayAfterTypingMs: Long = 400L) {
        _dataTranscription.value = DataTranscriptionPayload(
            type = "form_fill_typing",
            list = listOf(message),
            delay = viewCloseDelayAfterTypingMs
        )
    }

    fun cleanup() {
        // The mission bridge stops immediately, while the room teardown waits for roomMutex.
        missionBridge.stop()
        scope.launch {
            roomMutex.withLock {
                cancelRoomObserver()
                room?.disconnect()
                room = null
                connectionAttempts = 0
                callStartTimeMs = 0L
                _state.value = LiveKitState()
                _dataTranscription.value = null
                _isSpeaking.value = false
                _avatarVideoTrack.value = null
                stopVideoGateTicker()
                stopAvatarVisibilityWatch()
                videoGate.reset()
                videoSubscription.reset()
                lastSentMediaMode = null
                CallModeController.release()
            }
        }
    }

    private fun cancelRoomObserver() {
        roomObserverJob?.cancel()
        roomObserverJob = null
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. The time zone
     * is set to UTC, so the literal Z is accurate.
     */
    private fun isoTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    private var callStartTimeMs: Long = 0L

    /**
     * These reasons mean the session was ended on purpose or cannot be rejoined, so
     * handleDisconnect does not redial.
     */
    private fun isIntentionalDisconnect(reason: DisconnectReason?): Boolean =
        when (reason) {
            DisconnectReason.CLIENT_INITIATED,
            DisconnectReason.DUPLICATE_IDENTITY,
            DisconnectReason.SERVER_SHUTDOWN,
            DisconnectReason.PARTICIPANT_REMOVED,
            DisconnectReason.ROOM_DELETED,
            DisconnectReason.STATE_MISMATCH,
            DisconnectReason.JOIN_FAILURE -> true
            else -> false
        }

    internal fun handleDisconnect(reason: DisconnectReason?) {
        scope.launch {
            // The duration is read before the lock block below zeroes the start time.
            val callDuration = if (callStartTimeMs > 0L) {
                (System.currentTimeMillis() - callStartTimeMs) / 1_000
            } else 0L
            // A redial keeps the user's mute.
            val micWas = _state.value.isMicEnabled

            roomMutex.withLock {
                cancelRoomObserver()
                // The room is only dropped here, not disconnected, because this runs in response
                // to a Disconnected event.
                room = null
                callStartTimeMs = 0L
                _isSpeaking.value = false
                _state.value = LiveKitState()
                clearLiveCaptions()
                _avatarVideoTrack.value = null
            }

            // Reconnect on any unintentional disconnect, within the attempt cap.
            val isIntentional = isIntentionalDisconnect(reason)
            // Example with a cap of 3: the first connect sets attempts to 1, so drops while
            // attempts is 1 or 2 reconnect. A drop at 3 takes the teardown path instead.
            if (!isIntentional && connectionAttempts < MAX_RECONNECT_ATTEMPTS && lastServerUrl.isNotBlank()) {
                EmbedLog.liveKit("Unexpected disconnect (reason=$reason). Reconnecting in 1s (attempt $connectionAttempts/$MAX_RECONNECT_ATTEMPTS)")
                delay(1_000)
                // Refresh credentials before dialing.
                tokenProvider?.invoke()?.let { fresh ->
                    lastServerUrl = fresh.first
                    lastToken = fresh.second
                }
                // endCall or cleanup during the wait or the refresh reset the counter: the call is
                // over, no redial.
                if (connectionAttempts == 0) return@launch
                _state.value = _state.value.copy(isMicEnabled = micWas)
                // connect increments the attempt counter and clears captions, queued chat and the
                // paused flag again for the new room.
                connect(lastServerUrl, lastToken)
            } else {
                EmbedLog.liveKit("Disconnected (reason=$reason) — ending session, no reconnect")
                connectionAttempts = 0
                _dataTranscription.value = null
                // Video gate, visibility watch and media-mode state are torn down only on the
                // terminal path. On the reconnect path, connect restarts the ticker and watch,
                // cancelling any previous job.
                stopVideoGateTicker()
                stopAvatarVisibilityWatch()
                videoGate.reset()
                videoSubscription.reset()
                lastSentMediaMode = null
                CallModeController.release()

                // Emit AGENT_DISCONNECTED so host app can cleanup
                EmbedEvent.instance.agentEvent.emit(AgentEvent.AGENT_DISCONNECTED, mapOf(
                    "timestamp" to isoTimestamp(),
                    "metadata" to mapOf("callDuration" to callDuration)
                ))
            }
        }
    }

    /**
     * One log line per inbound panel frame describing its shape (display
     * mode, panel id, content shape, recommendation, byte size), plus the raw
     * payload via the diagnostics log.
     */
    private fun logPanelFrame(msgType: String, json: JSONObject, raw: String) {
        if (msgType == "panel_close") {
            EmbedLog.liveKit("◀ panel_close panelId='${json.optString("panelId")}'")
            return
        }
        // A missing or empty display field is logged as full screen.
        val displayMode = json.optString("display").ifEmpty { "fullScreen (default)" }
        val panel = json.optJSONObject("panel")
        val root = panel?.optJSONObject("root")
        val blocks: JSONArray? = root?.optJSONArray("blocks")
        // Order matters: a blocks array marks a universal card even when cards is also present.
        // Any other root is logged as a component tree.
        val components = when {
            blocks != null -> "universal-card blocks=${blocks.length()}"
            root != null && root.has("cards") -> "universal-card envelope"
            root != null -> "component-tree keys=${root.length()}"
            else -> "NO ROOT (malformed)"
        }
        val panelId = panel?.optString("id") ?: "-"
        val hasRecommendation = panel?.has("recommendation") ?: false
        val sizeBytes = raw.toByteArray(Charsets.UTF_8).size
        EmbedLog.liveKit(
            "◀ panel display='$displayMode' id='$panelId' $components recommendation=$hasRecommendation bytes=$sizeBytes"
        )
        EmbedLog.Diagnostics.rawInbound(msgType, raw)
    }

    internal fun decodeDataChannelMessage(data: ByteArray) {
        // Log every inbound message before its type is known.
        EmbedLog.liveKit("DataReceived inbound ${data.size} bytes (backend → SDK)")

        // Mission-protocol frames go to the bridge and stop here.
        if (isActionIntelligenceEnabled() &&
            missionBridge.handlePayload(data)
        ) {
            EmbedLog.inboundShape("mission_protocol", data.size)
            return
        }
        try {
            // decodeToString replaces malformed UTF-8 rather than throwing. Non-JSON payloads land
            // in the catch below.
            val raw = data.decodeToString()
            val json = JSONObject(raw)
            val msgType = json.optString("type")
            // One line per frame (type + size), plus the raw payload.
            EmbedLog.inboundShape(msgType, data.size)
            EmbedLog.Diagnostics.rawInbound(msgType, raw)

            // request_ui_tree is dropped while action intelligence is disabled.
            val isActionIntelligenceMessage = msgType == "request_ui_tree"
            val actionIntelligenceEnabled = isActionIntelligenceEnabled()
            // With action intelligence disabled, request_ui_tree is dropped here before dispatch.
            if (isActionIntelligenceMessage && !actionIntelligenceEnabled) {
                EmbedLog.liveKit("◀ $msgType dropped — action_config.flags.actionIntelligence = false")
                return
            }

            when (msgType) {
                "calculation" -> {
                    val list = json.optJSONArray("list")
                        ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        ?: emptyList()
                    // A missing or unreadable delay falls back to 15,000 ms.
                    val delay = json.optLong("delay", 15_000L)
                    EmbedLog.liveKit("Calculation: items=${list.size} delay=${delay}ms")
                    _dataTranscription.value = DataTranscriptionPayload(
                        type = "calculation",
                        list = list,
                        delay = delay
                    )
                }

                "panel" -> {
                    logPanelFrame(msgType, json, raw)
                    AvatarModeController.onPanel(parsePanelMessage(raw))
                }

                "request_ui_tree" -> {
                    EmbedLog.liveKit("Backend requested UI tree — responding immediately")
                    _uiTreeTrigger.tryEmit(true)
                }

                "panel_close" -> {
                    logPanelFrame(msgType, json, raw)
                    AvatarModeController.onPanel(parsePanelMessage(raw))
                }

                else -> {
                    EmbedLog.liveKit("Unhandled message type='$msgType'")
                }
            }
        } catch (e: Exception) {
            EmbedLog.liveKit("decodeDataChannelMessage failed: ${e.message}")
        }
    }

    // ── Media-state wiring ───────────────────────────────────────────────────
    // The effective media mode is announced to the backend, debounced against
    // the last mode sent.

    /// Last media mode signalled to the backend — the debounce.
    private var lastSentMediaMode: MediaMode? = null
    private var avatarVisibilityJob: Job? = null

    /// True when the call wants video AND the network gate is open right now.
    internal fun currentVideoActive(): Boolean =
        CallModeController.config.value.wantsVideo && videoGate.isOpen

    /**
     * Publish the current effective media mode to the backend, debounced
     * against [lastSentMediaMode] unless [force]d.
     */
    internal fun publishMediaState(videoActive: Boolean, reason: String, force: Boolean = false) {
        // The mode combines trigger config, call mode, live video and whether the avatar is full
        // screen.
        val cfg = CallModeController.config.value
        val mode = effectiveMediaMode(
            agentTriggerMode = cfg.agentTriggerMode,
            configured = cfg.mediaMode,
            videoActive = videoActive,
            coPilotAvatarVisible = AvatarModeController.isAvatarFullScreen.value,
        )
        // Nothing is sent when the mode equals the last one sent, unless force is set.
        if (!shouldPublishMediaState(mode, lastSentMediaMode, force)) return
        // The mode is recorded before the asynchronous send, so a send that later fails is not
        // retried by this debounce.
        lastSentMediaMode = mode
        sendData(mediaStateFrame(mode).toString())
        EmbedEvent.instance.emitLocal(
            EventKeys.MEDIA_STATE,
            mapOf("current_media_mode" to mode.wire),
        )
        EmbedLog.liveKit("media_state -> ${mode.wire} ($reason)")
    }

    /// Re-announces the media mode whenever the avatar's full-screen state changes.
    private fun startAvatarVisibilityWatch() {
        // Any previous watcher is cancelled first, so only one collector publishes per call.
        avatarVisibilityJob?.cancel()
        avatarVisibilityJob = scope.launch {
            AvatarModeController.isAvatarFullScreen
                .drop(1) // skip the current value
                .collect { isFullScreen ->
                    if (isFullScreen) videoSubscription.noteAvatarFullScreenForced()
                    else videoSubscription.releaseAvatarFullScreenLatch()
                    publishMediaState(currentVideoActive(), "avatar full-screen=$isFullScreen")
                }
        }
    }

    private fun stopAvatarVisibilityWatch() {
        avatarVisibilityJob?.cancel()
        avatarVisibilityJob = null
    }

    /** Call once on connect to announce the initial media mode. */
    internal fun publishInitialMediaState(reason: String) =
        publishMediaState(currentVideoActive(), reason, force = true)

    /// 1 Hz tick driving the network video gate for the whole call.
    internal fun startVideoGateTicker() {
        videoGateJob?.cancel()
        videoGateJob = scope.launch {
            while (isActive) {
                // The first tick comes about one second after connect, not immediately.
                delay(VIDEO_GATE_TICK_MS)
                videoGate.tick()
            }
        }
    }

    private fun stopVideoGateTicker() {
        videoGateJob?.cancel()
        videoGateJob = null
    }

    companion object {
        /**
         * An agent_control RPC that gets no reply within five seconds fails and is logged. The
         * local flag is left as set.
         */
        private val AGENT_CONTROL_TIMEOUT = 5.seconds

        @Volatile
        private var instance: LiveKitService? = null

        fun getInstance(context: Context): LiveKitService {
            // Double-checked locking: the @Volatile read skips the lock once an instance exists.
            // The application context is kept so that an activity passed in is never held by the
            // singleton.
            return instance ?: synchronized(this) {
                instance ?: LiveKitService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

}
