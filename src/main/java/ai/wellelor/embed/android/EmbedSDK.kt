package ai.wellelor.embed.android

import ai.wellelor.embed.android.constants.IconUrls
import ai.wellelor.embed.android.controllers.AnalyticsController
import ai.wellelor.embed.android.controllers.AppLifecycleController
import ai.wellelor.embed.android.controllers.CallModeController
import ai.wellelor.embed.android.controllers.ChatPanelController
import ai.wellelor.embed.android.controllers.VoiceCallController
import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.android.utils.PermissionHelper
import ai.wellelor.embed.core.api.EmbedApiClient
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.chat.TextSendResult
import ai.wellelor.embed.core.events.AgentEvent
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.events.EventResult
import ai.wellelor.embed.core.foundation.HostAppInfo
import ai.wellelor.embed.core.init.InitManager
import ai.wellelor.embed.core.init.InitResult
import ai.wellelor.embed.core.session.AgentTriggerMode
import ai.wellelor.embed.core.storage.StorageService
import ai.wellelor.embed.core.storage.initStorageContext

import android.app.Activity
import android.content.Context

import coil.Coil
import coil.request.ImageRequest

import com.airbnb.lottie.LottieCompositionFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Default Lottie avatar used when no Lottie avatar URL is configured. */
private const val AMPLIFY_EMBED_ROBOT_LOTTIE = "https://assets.example/avatars/amplify.json"

/**
 * Facade over the per-feature controllers.
 *
 * Owns the SDK singletons (scope, storage, init manager) and runs
 * initialization, including result processing and prefetching. Every
 * feature method delegates to the controller that owns its state.
 * Provider-internal members are `internal`.
 */
object EmbedSDK {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later initialize calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var initManager: InitManager
    private lateinit var storageService: StorageService
    // Application context captured in `initialize`.
    private lateinit var appContext: Context

    /**
     * Emits the [WidgetConfig] obtained during [initialize]. Null until
     * initialization succeeds.
     */
    private val _widgetConfig = MutableStateFlow<WidgetConfig?>(null)
    /**
     * As a StateFlow this conflates updates, so a late collector sees only the latest config, or
     * null before the first success.
     */
    val widgetConfig: StateFlow<WidgetConfig?> = _widgetConfig.asStateFlow()

    /**
     * Emits `true` once [initialize] completes successfully. Reset to
     * `false` at the start of every [initialize] call.
     */
    private val _isInitialized = MutableStateFlow(false)
    /**
     * A collector that starts mid-initialize sees false until the coroutine succeeds.
     */
    val isInitializedFlow: StateFlow<Boolean> = _isInitialized.asStateFlow()

    val event: EmbedEvent
        get() = EmbedEvent.instance

    /**
     * Emits `true` while the Embed widget is expanded, `false` otherwise.
     */
    fun isWidgetExpanded(): StateFlow<Boolean> = WidgetController.isWidgetExpanded

    /** The host application's version string as reported by the SDK. */
    val appVersion: String
        get() = HostAppInfo.appVersion

    /**
     * Sets the host application's version string explicitly.
     *
     * At [initialize] time the SDK reads `PackageInfo.versionName` and stores
     * it when available; if it can't be resolved, a warning is logged and the
     * version is left as it is.
     */
    @JvmStatic
    fun setAppVersion(version: String) {
        HostAppInfo.setAppVersion(version)
    }

    /**
     * Derives the host's app version from `PackageInfo.versionName`. Called
     * from [initialize] before [InitManager.initialize].
     */
    private fun deriveAppVersion(context: Context) {
        // getPackageInfo can throw for an unknown package name. runCatching turns that into null
        // so initialize never fails here.
        val derived: String? = runCatching {
            @Suppress("DEPRECATION")
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        // A blank versionName counts as missing, and so does any exception from the lookup (caught
        // by runCatching above). In both cases the stored version is left unchanged.
        if (derived.isNullOrBlank()) {
            EmbedLog.providerW(
                "app version unavailable from PackageInfo — reporting 'unknown'. " +
                    "Call EmbedSDK.setAppVersion(...) to supply it explicitly.",
            )
        } else {
            // This overwrites any value passed to setAppVersion before initialize, so a host that
            // wants its own version string must call setAppVersion after initialize.
            HostAppInfo.setAppVersion(derived)
        }
    }

    /**
     * Stores the current flow name (when storage is set up) and forwards it
     * to [EmbedEvent.setCurrentFlow].
     */
    fun setCurrentFlow(flowName: String) {
        // Before initialize the flow name is not persisted, but it is still forwarded to
        // EmbedEvent below.
        if (::storageService.isInitialized) {
            storageService.set("current_flow", flowName)
        }
        EmbedEvent.instance.setCurrentFlow(flowName)
    }

    /**
     * Stores the current screen name (when storage is set up) and forwards it
     * to [EmbedEvent.setCurrentScreen].
     */
    fun setCurrentScreen(screenName: String) {
        // Before initialize the screen name is not persisted, but it is still forwarded to
        // EmbedEvent below.
        if (::storageService.isInitialized) {
            storageService.set("current_screen", screenName)
        }
        EmbedEvent.instance.setCurrentScreen(screenName)
    }

    /** Backward-compatible overload. Prefer the version with [AgentTriggerMode]. */
    fun initialize(
        context: Context,
        apiKey: String,
        embedUrl: String?,
        onResult: ((InitResult) -> Unit)?,
    ) = initialize(context, apiKey, embedUrl, null, onResult)

    @JvmOverloads
    fun initialize(
        context: Context,
        apiKey: String,
        embedUrl: String? = null,
        agentTriggerMode: AgentTriggerMode? = null,
        onResult: ((InitResult) -> Unit)? = null,
    ) {
        // Record the host's agent trigger mode for the call paths.
        CallModeController.setHostActionMode(agentTriggerMode)
        // Fill in the app version before any session is built.
        deriveAppVersion(context)
        // Set up the storage context before creating the StorageService.
        initStorageContext(context)
        // Only the application context is kept. Holding a caller's Activity in this process-wide
        // object would outlive that Activity.
        appContext = context.applicationContext
        // The same StorageService instance is handed to InitManager.
        val storage = StorageService()
        // Each initialize call replaces both the storage and the init manager. After it,
        // getStorageService and getInitManager return the new instances.
        storageService = storage
        val manager = InitManager(storage)
        initManager = manager
        AppLifecycleController.install()
        // Not ready until this init finishes; flipped back to true on success below.
        _isInitialized.value = false

        // Runs on the main dispatcher, so the flow updates and onResult are delivered on the main
        // thread. On failure only onResult runs, and isInitializedFlow stays false.
        scope.launch {
            // This uses the manager this call created. Once a later initialize has replaced it, this
            // call's result only reaches its own onResult.
            val result = manager.initialize(apiKey, embedUrl)
            if (result.success && initManager === manager) {
                // Publish the config, warm the icon, Lottie and avatar image
                // caches, then (last) flip the ready flag.
                val config = manager.widgetConfig
                _widgetConfig.value = config
                // The three prefetches only enqueue asynchronous loads. The ready flag below flips
                // without waiting for any download to finish.
                prefetchIcons(context)
                prefetchLottieAnimation(context, config)
                prefetchAvatarImage(context, config)
                _isInitialized.value = true
            }
            // Fires after `_isInitialized` is set so callback and flow agree.
            onResult?.invoke(result)
        }
    }

    /**
     * Fire-and-forget warm-up of the widget icons listed in [IconUrls]. Each
     * URL is enqueued on Coil's image loader with the URL as memory cache key.
     */
    private fun prefetchIcons(context: Context) {
        val loader = Coil.imageLoader(context)
        IconUrls.ALL_ICONS.forEach { url ->
            val request = ImageRequest.Builder(context)
                .data(url)
                .memoryCacheKey(url)
                .build()
            // Using the URL as the memory cache key lets a later load of the same URL with the
            // same key hit the cache.
            loader.enqueue(request)
        }
    }

    /**
     * Prefetch the agent avatar image into Coil's memory cache. Only fires for
     * `avatarType == "image"` with a non-blank image URL, which is also used as
     * the cache key. Fire-and-forget.
     */
    private fun prefetchAvatarImage(context: Context, widgetConfig: WidgetConfig?) {
        val avatar = widgetConfig?.agentAvatar ?: return
        // The type check is an exact, case-sensitive match on "image". Any other value skips the
        // prefetch.
        if (avatar.avatarType != "image" || avatar.avatarImage.isNullOrBlank()) return
        val request = ImageRequest.Builder(context)
            .data(avatar.avatarImage)
            .memoryCacheKey(avatar.avatarImage)
            .build()
        Coil.imageLoader(context).enqueue(request)
    }

    /**
     * Prefetches the avatar Lottie JSON via `LottieCompositionFactory`.
     *
     * Uses the configured avatar URL for a Lottie avatar with a non-blank URL,
     * otherwise the default Lottie avatar.
     */
    private fun prefetchLottieAnimation(context: Context, widgetConfig: WidgetConfig?) {
        // Example: a config whose avatarType is "image", a missing config, or a Lottie avatar with
        // a blank URL all fall back to the default Lottie avatar. A Lottie avatar with a non-blank
        // URL uses that URL.
        val avatarUrl = widgetConfig
            ?.agentAvatar
            ?.takeIf { it.avatarType == "lottie" }
            ?.avatarUrl
            ?.takeIf { it.isNotBlank() }
            ?: AMPLIFY_EMBED_ROBOT_LOTTIE
        // The returned task is not kept. The call only starts the load and caching.
        LottieCompositionFactory.fromUrl(context, avatarUrl)
    }

    /**
     * Track a typed customer/host event. Delegates to [EmbedEvent].
     */
    fun event(
        key: EventKeys,
        data: Map<String, Any?> = emptyMap(),
        onResult: ((EventResult) -> Unit)? = null,
    ) = EmbedEvent.instance.event(key, data, onResult)

    /**
     * Subscribe to an [EventKeys] key. Remove the subscription with [off].
     */
    fun on(key: EventKeys, callback: (Map<String, Any?>) -> Unit) =
        EmbedEvent.instance.on(key, callback)

    /**
     * Remove a callback from an [EventKeys] key (the same lambda reference
     * must be passed back).
     */
    fun off(key: EventKeys, callback: (Map<String, Any?>) -> Unit) =
        EmbedEvent.instance.off(key, callback)

    /** Subscribe to an [AgentEvent]. */
    fun onAgent(event: AgentEvent, callback: (Map<String, Any?>) -> Unit) =
        EmbedEvent.instance.agentEvent.on(event, callback)

    /** Remove an [AgentEvent] callback (pass the same lambda reference). */
    fun offAgent(event: AgentEvent, callback: (Map<String, Any?>) -> Unit) =
        EmbedEvent.instance.agentEvent.off(event, callback)

    /**
     * Start a voice call with the configured agent. Delegates to
     * [VoiceCallController.startCall].
     *
     * @param agentTriggerMode Optional trigger mode for this call.
     * @param onResult `(success)` callback.
     */
    @JvmOverloads
    fun startCall(
        activity: Activity,
        agentTriggerMode: AgentTriggerMode? = null,
        onResult: ((Boolean) -> Unit)? = null,
    ) = VoiceCallController.startCall(activity, agentTriggerMode, onResult)

    /**
     * Overload without a trigger mode; the second positional argument is
     * `onResult`.
     */
    fun startCall(activity: Activity, onResult: ((Boolean) -> Unit)?) =
        VoiceCallController.startCall(activity, null, onResult)

    /** End the active voice call. */
    fun endCall() = VoiceCallController.endCall()

    /** Whether a voice call is currently active. */
    fun isCallActive(): Boolean = VoiceCallController.isCallActive()

    /**
     * Send one user chat-text turn to the agent. Delegates to
     * [VoiceCallController.sendText].
     */
    @JvmOverloads
    fun sendText(text: String, onResult: ((TextSendResult) -> Unit)? = null) =
        VoiceCallController.sendText(text, onResult)

    /**
     * Register the host's third-party chat panel: an http(s) [url] shown in the avatar's chat
     * tab instead of the call transcript; null or blank removes it. Delegates to
     * [ChatPanelController.setUrl].
     */
    fun setChatPanelUrl(url: String?) = ChatPanelController.setUrl(url)

    /**
     * Expand the widget.
     *
     * @param onResult `(success)` callback.
     */
    internal fun expandWidget(onResult: ((Boolean) -> Unit)? = null) =
        WidgetController.expand(onResult)

    /**
     * Collapse the widget.
     *
     * @param onResult `(success)` callback.
     */
    fun collapseWidget(onResult: ((Boolean) -> Unit)? = null) =
        WidgetController.collapse(onResult)

    /**
     * Collapse the widget silently.
     *
     * **provider-internal** — not part of the host developer's API.
     */
    internal fun collapseWidgetSilently() = WidgetController.collapseSilently()

    /**
     * Track a custom analytics event, e.g.
     *   trackEvent("button_clicked", mapOf("button_name" to "submit"))
     */
    fun trackEvent(eventName: String, properties: Map<String, Any?> = emptyMap()) =
        AnalyticsController.trackEvent(eventName, properties)

    /** Track a detected rage-click pattern. */
    fun trackRageClick(
        elementId: String,
        coordinates: Pair<Float, Float>,
        clickCount: Int,
        elementType: String = "View",
    ) = AnalyticsController.trackRageClick(elementId, coordinates, clickCount, elementType)

    /** Track a form lifecycle event. */
    fun trackFormEvent(
        formId: String,
        eventType: String,
        formData: Map<String, Any?> = emptyMap(),
    ) = AnalyticsController.trackFormEvent(formId, eventType, formData)

    /**
     * onResult receives the microphone permission state. With an Activity this can show the system
     * prompt; with any other context it only reports the current grant.
     */
    fun checkPermissions(context: Context, onResult: (Boolean) -> Unit) {
        if (context is Activity) {
            PermissionHelper.requestMicPermission(context) { granted -> onResult(granted) }
        } else {
            // Without an Activity we can't request permission; just report current state
            onResult(PermissionHelper.hasMicPermission(context))
        }
    }

    /** Clears the storage cache, if storage has been set up. */
    fun clearStorageCache() {
        // This is a no-op before initialize has created the storage service.
        if (::storageService.isInitialized) {
            storageService.clearCache()
        }
    }

    /** True once [initialize] has run and the [InitManager] reports success. */
    fun isInitialized(): Boolean = ::initManager.isInitialized && initManager.isInitialized

    // ── Provider-internal accessors ──
    // Not part of the host developer's API; `internal` keeps them out of the
    // public surface.

    internal fun apiClientOrNull(): EmbedApiClient? =
        if (::initManager.isInitialized) initManager.apiClient else null

    /** The live `InitManager` (valid after [initialize]). provider-internal. */
    internal fun getInitManager(): InitManager = initManager

    /**
     * The [StorageService] shared with [InitManager] (valid after
     * [initialize]). provider-internal.
     */
    internal fun getStorageService(): StorageService = storageService

    /** The SDK [CoroutineScope]. provider-internal. */
    internal fun getSdkScope(): CoroutineScope = scope

    /** Application context captured in [initialize], or null before init.
     *  provider-internal. */
    internal fun appContextOrNull(): Context? =
        if (::appContext.isInitialized) appContext else null

    /** Persisted host `app_user_id`, or "" when unset/unavailable.
     *  provider-internal. */
    internal fun storedAppUserId(): String =
        if (::storageService.isInitialized) storageService.get("app_user_id") ?: "" else ""
}
