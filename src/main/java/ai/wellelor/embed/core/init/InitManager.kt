package ai.wellelor.embed.core.init

import ai.wellelor.embed.core.api.ApiConfig
import ai.wellelor.embed.core.api.EmbedApiClient
import ai.wellelor.embed.core.api.models.ApiResponse
import ai.wellelor.embed.core.api.models.InitializeResponse
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.intelligence.config.actionConfigStore
import ai.wellelor.embed.core.storage.StorageService
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// ── Storage keys ─────────────────────────────────────────────────────────
private const val KEY_API_KEY         = "api_key"

private const val KEY_EMBED_URL = "embed_url"

private const val KEY_INITIALIZED = "is_initialized"

private const val KEY_CONFIG_DATA = "@config_data"

/**
 * InitManager — owns the SDK startup sequence.
 *
 * <h3>GET /embedded-agent/initialize (with retry)</h3>
 * <p>Retried up to [INIT_MAX_ATTEMPTS] times on transient failures (any error that
 * [isTransient] does not classify as permanent). Permanent failures (4xx — bad apiKey,
 * forbidden, not found) fail fast — retrying those would just burn attempts and delay
 * real errors. Total backoff is 2s on top of normal network latency.</p>
 *
 * <p>On success the [WidgetConfig] from the [InitializeResponse], which drives all widget
 * appearance, is cached in memory and storage and the SDK is marked as initialized.</p>
 *
 * <p>Thread-safe: [initialize] is guarded by a [Mutex] so concurrent callers are
 * serialised.</p>
 */
class InitManager(private val storage: StorageService) {

    private val initMutex = Mutex()

    /** The active API client — set after a successful [initialize] call. */
    var apiClient: EmbedApiClient? = null
        private set

    /** Cached widget config from the last successful [initialize], falling back to storage. */
    var widgetConfig: WidgetConfig? = null
        get() {
            field?.let { return it }
            // This key is the same as KEY_CONFIG_DATA and must match the key written after a
            // successful initialize.
            val jsonStr = storage.get("@config_data") ?: return null
            return try {
                // A decoded value is cached in the field. If decoding fails, the field stays null,
                // so every later read tries storage again.
                json.decodeFromString(WidgetConfig.serializer(), jsonStr).also { field = it }
            } catch (_: Exception) { null }
        }
        private set

    private val json = Json {
        // Unknown keys are ignored, so stored or server JSON with extra fields still decodes into
        // WidgetConfig.
        ignoreUnknownKeys = true
        isLenient         = true
    }

    // ── Retry tuning ──────────────────────────────────────────────────────────
    private val INIT_MAX_ATTEMPTS    = 3      // total tries (1 original + 2 retries)
    private val INIT_BASE_BACKOFF_MS = 400L   // backoff grows: 400ms, 1600ms between tries

    /**
     * Run the full initialization sequence.
     *
     * @param apiKey   Tenant API key. Must not be blank.
     * @param embedUrl Optional custom backend URL. Defaults to the built-in embed URL.
     * @return [InitResult] — [InitResult.success] is `true` when initialization succeeds.
     */
    suspend fun initialize(apiKey: String, embedUrl: String? = null): InitResult {
        // ── Validation ────────────────────────────────────────────────────
        if (apiKey.isBlank()) {
            EmbedLogger.error("Init", "Stage 0 — apiKey must not be empty")
            return InitResult(success = false, error = "apiKey is required and must not be empty")
        }

        EmbedLogger.info("Init", "🚀 Stage 1 — initialize() called")
        // Only the first 8 characters of the key are logged.
        EmbedLogger.info("Init", "apiKey  : ${apiKey.take(8)}*** (truncated)")

        // Validation runs outside the lock. Everything from persisting credentials to the final
        // result is serialised, so two callers never swap clients at the same time.
        return initMutex.withLock {
            // A null or blank URL falls back to the built-in default, which must match the default
            // in storedEmbedUrl.
            val resolvedUrl = embedUrl.takeIf { !it.isNullOrBlank() } ?: "https://embed.service.example"
            EmbedLogger.info("Init", "embedUrl: $resolvedUrl")

            // ── Persist credentials ───────────────────────────────────────
            storage.set(KEY_API_KEY,  apiKey)
            storage.set(KEY_EMBED_URL, resolvedUrl)
            EmbedLogger.info("Init", "✅ Stage 2 — credentials persisted to storage")

            // The previous client is closed only once this attempt succeeds, since the event
            // singleton still uses it. A failed re-initialize leaves apiClient null.
            val previousClient = apiClient
            val config    = ApiConfig(apiKey = apiKey, embedUrl = resolvedUrl)
            val newClient = EmbedApiClient(config)
            // This is published before the network call, so readers may see the new,
            // not-yet-registered client while the call is in flight.
            apiClient     = newClient

            // ── Initialize call (with retry) ──────────────────────────────
            EmbedLogger.info("Init", "🌐 Stage 3 — calling GET /embedded-agent/initialize …")
            val initResponse = registerWithRetry(newClient)

            EmbedLogger.info("Init", "📦 Stage 4 — /initialize response received")
            EmbedLogger.info("Init", "success     : ${initResponse.success}")
            initResponse.error?.let {
                EmbedLogger.info("Init", "error       : $it")
            }
            initResponse.data?.widgetConfig?.let { wc ->
                EmbedLogger.info("Init", "agentName   : ${wc.agentTextContent?.agentName  ?: "–"}")
                EmbedLogger.info("Init", "agentType   : ${wc.agentTextContent?.agentType  ?: "–"}")
                EmbedLogger.info("Init", "buttonText  : ${wc.agentTextContent?.buttonText ?: "–"}")
                EmbedLogger.info("Init", "avatarType  : ${wc.agentAvatar?.avatarType      ?: "–"}")
                EmbedLogger.info("Init", "grad1       : ${wc.colorPalette?.grad1          ?: "–"}")
                EmbedLogger.info("Init", "grad2       : ${wc.colorPalette?.grad2          ?: "–"}")
                EmbedLogger.info("Init", "tooltipMsg  : ${wc.collapsedView?.tooltipMessage ?: "–"}")
            } ?: run { EmbedLogger.info("Init", "widgetConfig: null") }

            return if (initResponse.success) {
                // Mark as initialized in storage
                storage.set(KEY_INITIALIZED, "true")
                // Cache widget config in memory + storage so it survives a process restart
                val wc = initResponse.data?.widgetConfig
                if (wc != null) {
                    // The in-memory cache is updated even if persisting below fails. If the
                    // response has no widgetConfig, the previously cached value is kept.
                    widgetConfig = wc
                    try {
                        val jsonStr = json.encodeToString(WidgetConfig.serializer(), wc)
                        storage.set("@config_data", jsonStr)
                    } catch (e: Exception) {
                        EmbedLogger.info("Init", "Failed to persist widgetConfig: ${e.message}")
                    }
                }
                // Apply action_config — its "native" block to the UI-action config,
                // the whole block to the action config store.
                val actionConfig = initResponse.data?.actionConfig as? JsonObject
                uiActionConfig.applyInitJson(actionConfig?.get("native"))
                actionConfigStore.applyBackendConfig(actionConfig)
                // Configure the EmbedEvent singleton
                EmbedEvent.instance.configure(newClient, storage)
                previousClient?.close() // close the previous client (if re-initializing)
                EmbedLogger.info("Init", "✅ Stage 5 — EmbedEvent configured, isInitialized = true")
                EmbedLogger.info("Init", "🎉 Initialization complete — SDK is ready")
                InitResult(success = true)
            } else {
                // Clean up the unused client (not yet EmbedEvent-configured)
                newClient.close()
                apiClient = null
                // After a failure, isInitialized reads false even if an earlier initialize
                // succeeded.
                storage.remove(KEY_INITIALIZED)
                EmbedLogger.error("Init", "Initialization failed: ${initResponse.error ?: "Device registration failed"}")
                InitResult(
                    success = false,
                    error   = initResponse.error ?: "Device registration failed"
                )
            }
        }
    }

    // ── Retry helper ─────────────────────────────────────────────────────────

    /**
     * Attempt registration up to [INIT_MAX_ATTEMPTS] times, sleeping briefly
     * between attempts with linear backoff.
     *
     * Only *transient* failures (see [isTransient]) are retried —
     * a permanent failure (4xx like 401/403/422) fails fast because retrying those
     * would waste round trips and delay real feedback to the caller.
     */
    private suspend fun registerWithRetry(
        client: EmbedApiClient
    ): ApiResponse<InitializeResponse> {
        var lastResponse: ApiResponse<InitializeResponse>? = null

        repeat(INIT_MAX_ATTEMPTS) { attemptIndex ->
            // Turn a thrown exception into a failed response carrying its message.
            lastResponse = try {
                client.registerOnInitialize()
            } catch (e: Exception) {
                // A thrown exception becomes a failed response. Its message, or the class name if
                // there is none, feeds isTransient.
                ApiResponse(
                    success = false,
                    error   = e.message ?: e::class.simpleName
                )
            }

            // Once this call has run, lastResponse is non-null, so the non-null assertions are
            // safe.
            if (lastResponse!!.success) return lastResponse!!

            val failure = lastResponse!!
            // A permanent error ends the loop immediately, so no later attempt and no delay
            // happen.
            if (!isTransient(failure.error)) {
                EmbedLogger.warn(
                    "Init",
                    "not retrying — '${failure.error?.take(40)}' will not succeed on a retry"
                )
                return failure
            }

            // This was a transient failure — back off before the next attempt, unless
            // we've now exhausted the budget.
            if (attemptIndex < INIT_MAX_ATTEMPTS - 1) {
                // Attempt index i waits 400 × (3i + 1) ms, so 400 ms after the first try and 1600
                // ms after the second. There is no wait after the last try, so the total is 2000
                // ms.
                val backoff = INIT_BASE_BACKOFF_MS * (3L * attemptIndex + 1L)
                EmbedLogger.warn(
                    "Init",
                    "attempt ${attemptIndex + 1}/$INIT_MAX_ATTEMPTS failed (transient) — " +
                        "retrying in ${backoff}ms"
                )
                delay(backoff)
            }
        }

        EmbedLogger.error("Init", "all $INIT_MAX_ATTEMPTS attempts failed")
        // The fallback is reached only if INIT_MAX_ATTEMPTS is zero.
        return lastResponse ?: ApiResponse(success = false, error = "initialize failed")
    }

    /**
     * Is this error worth retrying, or is it permanent (will fail the same way on retry)?
     *
     * Transient: no error string (didn't make it to a meaningful decision),
     * and any error that matches none of the permanent markers.
     * Permanent: HTTP 4xx (400 bad request, 401/403 auth, 404 not-found, 405, 410,
     * 422 unprocessable) and API key / authorization errors — a retry would be identical
     * to the original request and fail the same way, so we short-circuit.
     */
    internal fun isTransient(error: String?): Boolean {
        // A null error means the cause is unknown, so it is treated as transient and retried.
        val lowered = error?.lowercase() ?: return true   // unknown — be conservative, retry
        val permanentMarkers = listOf(
            "http 400", "http 401", "http 403", "http 404", "http 405",
            "http 410", "http 422", "apikey", "api key", "unauthorized", "forbidden"
        )
        // Matching is by lowercase substring anywhere in the message. For example, "HTTP 401
        // Unauthorized" or any text mentioning "api key" counts as permanent.
        return !permanentMarkers.any { lowered.contains(it) }
    }

    /** Whether initialize() has completed successfully at least once. */
    val isInitialized: Boolean
        get() = storage.get(KEY_INITIALIZED) == "true"

    /** Stored API key (from a previous init). */
    val storedApiKey: String?
        get() = storage.get(KEY_API_KEY)

    /** Stored embed URL (from a previous init). */
    val storedEmbedUrl: String
        get() = storage.get(KEY_EMBED_URL) ?: "https://embed.service.example"
}
