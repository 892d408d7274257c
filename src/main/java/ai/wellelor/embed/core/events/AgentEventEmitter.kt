/*
 * Keeps per-event listener lists for AgentEvent values and, on emit, runs them and then mirrors
 * the event into storage and the backend. Every listener change and every emit runs as a coroutine
 * on one Default-dispatcher scope, and the map is touched only under listenersMutex. configure
 * must be called first for the backend step to do anything. Without a StorageService, or with no
 * stored app_user_id, sendToBackend returns after the listeners have already run.
 */
package ai.wellelor.embed.core.events

import ai.wellelor.embed.core.api.EmbedApiClient
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.foundation.buildEventPayload
import ai.wellelor.embed.core.storage.StorageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val KEY_APP_USER_ID = "app_user_id"
private const val KEY_CURRENT_SCREEN = "current_screen"
private const val KEY_CURRENT_FLOW = "current_flow"

class AgentEventEmitter {
    private val listenersMutex = Mutex()
    /**
     * Callbacks are matched by equals, which for lambdas is identity, so off only removes the same
     * instance that was passed to on.
     */
    private val listeners = mutableMapOf<AgentEvent, MutableList<(Map<String, Any?>) -> Unit>>()
    private var apiClient: EmbedApiClient? = null
    private var storageService: StorageService? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal fun configure(apiClient: EmbedApiClient, storageService: StorageService) {
        this.apiClient = apiClient
        this.storageService = storageService
    }

    /**
     * Registration is launched rather than done inline, so an emit issued right after on may run
     * before the callback is in the list.
     */
    fun on(event: AgentEvent, callback: (Map<String, Any?>) -> Unit) {
        scope.launch {
            listenersMutex.withLock {
                listeners.getOrPut(event) { mutableListOf() }.let { cbs ->
                    if (!cbs.contains(callback)) cbs.add(callback)
                }
            }
        }
    }

    fun off(event: AgentEvent, callback: (Map<String, Any?>) -> Unit) {
        scope.launch {
            listenersMutex.withLock { listeners[event]?.remove(callback) }
        }
    }

    fun removeAllListeners(event: AgentEvent? = null) {
        scope.launch {
            listenersMutex.withLock {
                if (event != null) listeners.remove(event) else listeners.clear()
            }
        }
    }

    fun emit(event: AgentEvent, data: Map<String, Any?> = emptyMap()) {
        scope.launch {
            // The list is snapshotted under the lock and the callbacks are called outside it, so a
            // callback that changes listeners doesn't disturb this loop.
            val callbacks = listenersMutex.withLock {
                listeners[event]?.toList() ?: emptyList()
            }

            for (cb in callbacks) {
                // A throwing listener is logged and skipped; the remaining listeners and the
                // backend send still run.
                try { cb(data) } catch (e: Exception) {
                    EmbedLogger.info("AgentEvent", "Listener error for ${event.value}: ${e.message}")
                }
            }

            sendToBackend(event, data)
        }
    }

    private suspend fun sendToBackend(event: AgentEvent, data: Map<String, Any?>) {
        try {
            val storage = storageService ?: return
            val appUserId = storage.get(KEY_APP_USER_ID) ?: return
            val screen = storage.get(KEY_CURRENT_SCREEN) ?: "default"
            // Flow falls back to the screen, and screen falls back to "default": with
            // current_screen "home" and no flow, both are sent as "home".
            val flow = storage.get(KEY_CURRENT_FLOW) ?: screen

            // Null values become empty strings, so {count=3, tag=null} becomes {count="3",
            // tag=""}.
            val stringData = data.mapValues { it.value?.toString() ?: "" }

            val eventData = buildEventPayload(
                appUserId = appUserId,
                type = event.value,
                screen = screen,
                flow = flow,
                eventName = event.value,
                data = stringData,
            )

            // Flat JSON object of string values, kept locally per event
            val dataJson = JsonObject(data.mapValues { JsonPrimitive(it.value?.toString() ?: "") }).toString()
            storage.setAgentData(event.value, dataJson)

            // Without an apiClient the local copy is still stored, but nothing is sent.
            val response = apiClient?.updateUserData(appUserId, eventData) ?: return
            if (!response.success) {
                EmbedLogger.info("AgentEvent", "Failed to send ${event.value}: ${response.error}")
            }
        } catch (e: Exception) {
            EmbedLogger.info("AgentEvent", "Error sending ${event.value} to backend: ${e.message}")
        }
    }
}
