/*
 * Routes SDK events to local listeners and to the backend, keeping the current screen, flow and
 * app_user_id in StorageService. Analytics events are validated and queued on an unlimited channel
 * that one coroutine drains, sending each one 200 ms apart or parking it in a capped buffer while
 * no app_user_id is known; a successful USER_DATA replays that buffer into the queue. Every other
 * key goes through dispatchEvent, which validates, sends through dispatchToBackend and then
 * notifies listeners. configure wires in the client and storage and applies any screen or flow set
 * earlier; before it, sends fall back to the event's own app_user_id or are skipped.
 */
package ai.wellelor.embed.core.events

import ai.wellelor.embed.core.api.EmbedApiClient
import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.foundation.buildEventPayload
import ai.wellelor.embed.core.storage.StorageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val KEY_APP_USER_ID = "app_user_id"
private const val KEY_CURRENT_SCREEN = "current_screen"
private const val KEY_CURRENT_FLOW = "current_flow"
private const val KEY_HOST_SCREEN = "host_screen"

/**
 * This is the buffer limit while no app_user_id is known: the 51st such event is logged and
 * dropped.
 */
private const val PENDING_ANALYTICS_CAP = 50

/**
 * EmbedEvent — SDK event dispatch.
 *
 * • ANALYTICS_DATA routes through an internal queue and is sent to the backend with a
 *   short delay between events; events arriving before `app_user_id` is known are buffered.
 * • All other event types are dispatched to the backend directly.
 */
object EmbedEvent {

    private val listenersMutex = Mutex()
    private val listeners = mutableMapOf<EventKeys, MutableList<(Map<String, Any?>) -> Unit>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With UNLIMITED capacity, trySend only fails once the channel is closed.
     */
    private val analyticsQueue = Channel<Map<String, Any?>>(Channel.UNLIMITED)

    // Dependencies injected during structural configuration
    private var apiClient: EmbedApiClient? = null
    private var storageService: StorageService? = null
    /**
     * A screen and flow set before configure are held here; only the last value of each is kept,
     * and configure moves them into storage.
     */
    private var pendingScreen: String? = null
    private var pendingFlow: String? = null

    init {
        scope.launch {
            // This single consumer sends analytics one at a time; the loop ends when close()
            // closes the channel or cancels the scope.
            for (analyticsData in analyticsQueue) {
                // If app_user_id isn't known yet, buffer instead of dropping
                val hasUserId = storageService?.get("app_user_id") != null
                        || analyticsData["app_user_id"] is String
                if (!hasUserId) {
                    pendingAnalyticsMutex.withLock {
                        if (pendingAnalytics.size < PENDING_ANALYTICS_CAP) {
                            pendingAnalytics.add(analyticsData)
                        } else {
                            EmbedLogger.info(
                                "Event",
                                "Pending-analytics buffer full — dropping '${analyticsData["event_name"]}'"
                            )
                        }
                    }
                    // Buffered events skip the delay and are sent later through
                    // flushPendingAnalytics.
                    continue
                }
                // Sequentially execute delayed queue requests if identity exists
                dispatchToBackend(EventKeys.ANALYTICS_DATA, analyticsData)
                // This spaces out the backend sends: with five queued events, the last one starts
                // about 800 ms after the first.
                delay(200) 
            }
        }
    }

    // Analytics stashed until app_user_id is available
    private val pendingAnalyticsMutex = Mutex()
    private val pendingAnalytics = mutableListOf<Map<String, Any?>>()

    /** AgentEventEmitter — parallel ControlMessage call surface */
    val agentEvent = AgentEventEmitter()

    val instance: EmbedEvent
        get() = this

    /** Internal: wires up dependencies and applies any screen/flow set before configuration */
    internal fun configure(apiClient: EmbedApiClient, storageService: StorageService) {
        this.apiClient = apiClient
        this.storageService = storageService
        agentEvent.configure(apiClient, storageService)
        pendingScreen?.let { storageService.set("current_screen", it) }
        pendingScreen = null
        pendingFlow?.let { storageService.set("current_flow", it) }
        pendingFlow = null
    }

    // ─── Event Dispatch ──────────────────────────────────────────────────────

    /**
     * Public entry point for all SDK events.
     * Always runs off the calling thread and **always fires [onResult]** with an
     * [EventResult] describing the outcome (success or failure).
     */
    fun event(
        key: EventKeys,
        data: Map<String, Any?> = emptyMap(),
        onResult: ((EventResult) -> Unit)? = null
    ) {
        submit(key, data, screenOverride = null, onResult = onResult)
    }

    /**
     * SDK-internal: like [event], but pins the screen sent for this one event to [screen]
     * instead of the current one; the current screen is then sent as `host_screen`.
     * Do not call from host apps.
     */
    @EmbedInternalApi
    fun eventOnScreen(
        key: EventKeys,
        screen: String,
        data: Map<String, Any?> = emptyMap(),
        onResult: ((EventResult) -> Unit)? = null
    ) {
        submit(key, data, screenOverride = screen, onResult = onResult)
    }

    private fun submit(
        key: EventKeys,
        data: Map<String, Any?>,
        screenOverride: String?,
        onResult: ((EventResult) -> Unit)?
    ) {
        // Ensure default listeners
        scope.launch { ensureDefaultListener(key) }

        if (key == EventKeys.ANALYTICS_DATA) {
            try {
                EmbedValidators.validateAnalyticsEvent(key, data)
            } catch (err: Exception) {
                // Invalid analytics are reported through onResult immediately and are never
                // queued.
                onResult?.invoke(EventResult(key = key, success = false, error = err.message))
                return
            }
            analyticsQueue.trySend(data)
            // Listeners hear about analytics when they are queued, and success here means
            // validated and queued, not delivered; onResult runs on the caller's thread.
            scope.launch { notifyListeners(key, data) }
            onResult?.invoke(EventResult(key = key, success = true))
            return
        }

        // Non-analytics keys are handled in a coroutine, so onResult runs off the caller's thread.
        scope.launch { dispatchEvent(key, data, screenOverride, onResult) }
    }

    /** Gracefully close resources */
    fun close() {
        // Closing the channel first stops new analytics; cancelling the scope then stops the
        // consumer and any launched dispatches.
        analyticsQueue.close()
        scope.cancel()
    }

    private suspend fun dispatchEvent(
        key: EventKeys,
        data: Map<String, Any?>,
        screenOverride: String? = null,
        onResult: ((EventResult) -> Unit)? = null
    ) {
        ensureDefaultListener(key)
        
        if (key == EventKeys.USER_DATA) {
            val userId = data["app_user_id"] as? String
            // A missing, non-String or blank id drops the event before any send or listener call.
            if (userId.isNullOrBlank()) {
                EmbedLogger.error("Event", "USER_DATA event requires a non-empty 'app_user_id'. Event dropped.")
                EmbedLogger.info("Event", "Provide: EmbedSDK.event(EventKeys.USER_DATA, mapOf(\"app_user_id\" to \"<your-id>\", ...))")
                onResult?.invoke(EventResult(key = key, success = false, error = "app_user_id is required for USER_DATA events"))
                return
            }
            // The id is persisted before the send, so it stays set even if the backend call fails.
            storageService?.set("app_user_id", userId)
            EmbedLogger.info("Event", "✅ USER_DATA received — app_user_id '$userId' persisted")
        }
        
        try {
            EmbedValidators.validateAnalyticsEvent(key, data)
            val result = dispatchToBackend(key, data, screenOverride)
            if (key == EventKeys.USER_DATA && result.success) {
                // Buffered analytics are replayed only after USER_DATA reaches the backend
                // successfully.
                flushPendingAnalytics()
            }
            notifyListeners(key, data)
            onResult?.invoke(result)
        } catch (err: Exception) {
            EmbedLogger.info("Event", "Exception during ${key.value}: ${err.message}")
            // Listeners are still told about the event when validation or the send throws.
            notifyListeners(key, data)
            onResult?.invoke(EventResult(key = key, success = false, error = err.message))
        }
    }

    private suspend fun dispatchToBackend(
        key: EventKeys,
        data: Map<String, Any?>,
        screenOverride: String? = null
    ): EventResult {
        try {
            val storedAppUserId = storageService?.get("app_user_id")
            // A stored id wins over one in data; for USER_DATA the two are equal, because the id
            // was stored just above.
            val appUserId = storedAppUserId ?: data["app_user_id"] as? String
            if (appUserId == null) {
                val reason = "No app_user_id set yet — call EmbedSDK.event(USER_DATA, mapOf(\"app_user_id\" to \"...\")) first."
                EmbedLogger.warn("Event", "Skipping ${key.value} event — $reason")
                return EventResult(key = key, success = false, error = reason)
            }

            val hostScreen = storageService?.get("current_screen") ?: "default"
            // For example, eventOnScreen with "paywall", current_screen "home" and no flow gives
            // screen "paywall" and flow "home", and adds host_screen "home" to data.
            val screenName = screenOverride ?: hostScreen
            // With no screen and no flow set, both screen and flow are "default".
            val flow = storageService?.get("current_flow") ?: hostScreen
            val eventName = data["event_name"] as? String

            // event_name and app_user_id travel as their own payload fields, so they are removed
            // here; other values are stringified, with null as "".
            val stringData = data
                .filterKeys { it != "event_name" && it != "app_user_id" }
                .mapValues { it.value?.toString() ?: "" }

            // With a screen override, the current screen still travels as host_screen
            val dataWithHostScreen = if (screenOverride != null) {
                stringData + ("host_screen" to hostScreen)
            } else {
                stringData
            }
            val payload = buildEventPayload(
                appUserId = appUserId,
                type = key.value,
                screen = screenName,
                flow = flow,
                eventName = eventName,
                data = dataWithHostScreen
            )

            // Unlike stringData, this keeps every entry; backslashes and quotes in values are
            // escaped, so a"b is written as a\"b.
            val agentEventsJson = data.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
                val safeValue = it.value?.toString()?.replace("\\", "\\\\")?.replace("\"", "\\\"") ?: ""
                "\"${it.key}\":\"$safeValue\""
            }
            storageService?.setAgentData(key.value, agentEventsJson)

            // With no apiClient the call is skipped and the event counts as sent.
            val result = apiClient?.updateUserData(appUserId = appUserId, payload = payload)
            if (result != null && !result.success) {
                EmbedLogger.info("Event", "Event dispatch failed for ${key.value}: ${result.error}")
                return EventResult(key = key, success = false, error = result.error)
            }

            return EventResult(key = key, success = true)
        } catch (err: Exception) {
            EmbedLogger.info("Event", "Exception during ${key.value}: ${err.message}")
            return EventResult(key = key, success = false, error = err.message)
        }
    }

    private suspend fun flushPendingAnalytics() {
        // The buffer is swapped out under the lock; the return inside withLock leaves the whole
        // function when nothing is buffered.
        val buffered = pendingAnalyticsMutex.withLock {
            if (pendingAnalytics.isEmpty()) return
            val copy = pendingAnalytics.toList()
            pendingAnalytics.clear()
            copy
        }
        EmbedLogger.info("Event", "Replaying ${buffered.size} analytics event(s) buffered before app_user_id was set")
        // Push replayed events to queue to go through delays system
        buffered.forEach { analyticsQueue.trySend(it) }
    }

    private suspend fun ensureDefaultListener(key: EventKeys) = listenersMutex.withLock {
        if (listeners[key] == null) {
            listeners[key] = mutableListOf<(Map<String, Any?>) -> Unit>({ _ -> })
        }
    }

    // ─── Screen Tracking ─────────────────────────────────────────────────────

    fun setCurrentScreen(screenName: String) {
        val storage = storageService
        if (storage == null) {
            pendingScreen = screenName
            return
        }
        storage.set("current_screen", screenName)
    }

    fun setCurrentFlow(flowName: String) {
        val storage = storageService
        if (storage == null) {
            pendingFlow = flowName
            return
        }
        storage.set("current_flow", flowName)
    }

    // ─── Eventing Subscriptions ──────────────────────────────────────────────

    fun on(key: EventKeys, callback: (Map<String, Any?>) -> Unit) {
        // A callback is added at most once per key and is matched by identity; as in
        // AgentEventEmitter, registration happens later on the scope.
        scope.launch {
            listenersMutex.withLock {
                val list = listeners.getOrPut(key) { mutableListOf() }
                if (!list.contains(callback)) list.add(callback)
            }
        }
    }

    fun off(key: EventKeys, callback: (Map<String, Any?>) -> Unit) {
        scope.launch {
            listenersMutex.withLock {
                listeners[key]?.remove(callback)
            }
        }
    }

    /** SDK-internal: tells local listeners of [key] only; nothing is sent to the backend. */
    internal fun emitLocal(key: EventKeys, data: Map<String, Any?> = emptyMap()) {
        // This skips validation and the storage write as well.
        scope.launch { notifyListeners(key, data) }
    }

    private suspend fun notifyListeners(key: EventKeys, data: Map<String, Any?>) {
        // Listeners run outside the lock on a snapshot of the list, in registration order, with
        // the default no-op first when it was installed before any on().
        val delegates = listenersMutex.withLock { listeners[key]?.toList() ?: emptyList() }
        delegates.forEach { it(data) }
    }
}
