/*
 * Connects a running agent runtime to its snapshot pump, capture scope and push-trigger registry,
 * and optionally to a local screen cache. Each push from an installed trigger goes to the pump and
 * also starts a cache capture on the cache trigger scope, or on the handle's own scope when none
 * is set. Captures hand nodes, viewport and overlay buckets to the cache, then restart a single
 * delayed sync job. A screen change sets a shared navigating flag, polls until the new screen has
 * settled, records it and syncs. Trigger captures that arrive while that flag is set are dropped.
 */
package ai.wellelor.embed.core.intelligence

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.cache.ScreenCacheManager
import ai.wellelor.embed.core.intelligence.cache.orphanedOverlayNodeCount
import ai.wellelor.embed.core.intelligence.cache.toCacheBaseNodes
import ai.wellelor.embed.core.intelligence.cache.toCacheOverlayBuckets
import ai.wellelor.embed.core.intelligence.cache.toCacheViewport
import ai.wellelor.embed.core.intelligence.capture.IdleSignal
import ai.wellelor.embed.core.intelligence.config.isLocalCacheEnabled
import ai.wellelor.embed.core.intelligence.runtime.AgentRuntime
import java.util.concurrent.atomic.AtomicInteger
import ai.wellelor.embed.core.intelligence.runtime.CaptureScope
import ai.wellelor.embed.core.intelligence.runtime.PushReason
import ai.wellelor.embed.core.intelligence.runtime.PushTrigger
import ai.wellelor.embed.core.intelligence.runtime.PushTriggerRegistry
import ai.wellelor.embed.core.intelligence.runtime.SnapshotPump
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val NAV_STABLE_PROBE_MS = 150L

private const val NAV_STABLE_MAX_ROUNDS = 20

private const val NAV_OVERLAP_STABLE_ROUNDS = 2

private const val NAV_MAX_SHARED_RATIO = 0.25f

private const val CACHE_SYNC_DEBOUNCE_MS = 8000L

/**
 * Handle to a running agent runtime.
 *
 * Bundles the [pump] (which emits snapshots), the [captureScope] and the trigger [registry]
 * so a single `stop()` tears everything down.
 */
@EmbedInternalApi
class AgentRuntimeHandle internal constructor(
    private val runtime: AgentRuntime,
    private val pump: SnapshotPump,
    private val captureScope: CaptureScope,
    private val registry: PushTriggerRegistry,
    private val scope: CoroutineScope,
) {
    /** Whether the agent loop is currently running. */
    val isRunning: Boolean get() = runtime.isRunning

    /** Starts the agent runtime. */
    fun start() {
        runtime.start()
    }

    /** Stops the agent loop, uninstalls all push triggers, and disposes the pump. */
    fun stop() {
        // Triggers are removed before the pump is disposed because their callbacks call
        // pump.schedule.
        registry.uninstallAll()
        pump.dispose()
        runtime.stop()
    }

    /** Toggles whether captures are scoped to [screen]. */
    fun setCaptureScope(screen: String, enabled: Boolean) {
        captureScope.set(screen, enabled)
    }

    /** Schedules a snapshot push with [reason]. */
    fun schedulePush(reason: PushReason, screen: String? = null) {
        pump.schedule(reason, screen)
    }

    /** Launches a baseline snapshot push on [scope]. */
    fun pushBaseline(screen: String? = null) {
        // This returns at once. The push runs later on scope and is not awaited.
        scope.launch { pump.pushBaseline(screen) }
    }

    /** Launches a requested snapshot push on [scope]. */
    fun pushRequested(screen: String? = null) {
        scope.launch { pump.pushRequested(screen) }
    }

    /** Forwards a tab activation to the navigation stack. */
    fun onTabActivated(stableId: String) = runtime.navStack.onTabActivated(stableId)

    /**
     * Registers each of [triggers] on the [registry] and installs it, routing every push to
     * the pump and to the cache.
     */
    fun installTriggers(vararg triggers: PushTrigger) {
        triggers.forEach(registry::register)
        registry.install(::onPushTrigger)
    }

    /**
     * Every trigger push drives both the pump and a cache capture, so trigger activity also
     * keeps pushing back the cache sync timer.
     */
    internal fun onPushTrigger(reason: PushReason) {
        pump.schedule(reason)
        onTriggerForCache(reason)
    }

    /** Uninstalls every trigger registered against this handle's registry. */
    fun uninstallTriggers() {
        registry.uninstallAll()
    }

    /** Re-attaches the currently registered triggers to the pump's push callback and the cache. */
    fun reinstallTriggers() {
        // This installs the same dual callback as installTriggers without registering anything. It
        // relies on the triggers registered earlier still being in the registry.
        registry.install(::onPushTrigger)
    }

    /** Screen-cache manager; null when no local cache is attached. */
    var cache: ScreenCacheManager? = null
        internal set
    /**
     * This holds at most one pending sync. scheduleCacheSync replaces it and cacheScreenChange
     * cancels it.
     */
    private var cacheSyncJob: Job? = null

    /** Captures the current tree for the cache. Returns null when there is nothing to capture. */
    internal var captureForCache: (suspend () -> UiSnapshot?)? = null

    /** Idle signal for cache captures. */
    internal var cacheIdleSignal: IdleSignal? = null

    /** Screen changes still settling; cache captures are dropped while any is. */
    private val navigations = AtomicInteger(0)
    private val navigating: Boolean get() = navigations.get() > 0

    /** Where cache-trigger captures run. Null means "fall back to [scope]". */
    private var cacheTriggerScope: CoroutineScope? = null

    /**
     * A capture for the cache. Discarded when the captured screen is no longer the open one;
     * otherwise handed to the cache and followed by a delayed sync.
     */
    suspend fun cacheCapture(reason: String) {
        // The guards run before any capture work, so a missing cache, a navigation in flight, a
        // disabled local cache or a missing capture function each end the call silently.
        val manager = cache ?: return
        if (navigating) return
        if (!isLocalCacheEnabled()) return
        val capture = captureForCache ?: return

        val snapshot = capture() ?: return
        val open = manager.currentScreen()
        // An empty screen name is treated as unknown and the capture is kept. If the cache reports
        // "home" and the snapshot says "cart", the capture is logged and dropped.
        if (open != null && snapshot.screen.isNotEmpty() && snapshot.screen != open) {
            EmbedLogger.warn("Cache", "capture for '${snapshot.screen}' discarded — the open screen is now '$open'")
            return
        }

        // Orphaned overlay nodes are only counted and logged here. The capture still goes ahead.
        val orphans = snapshot.orphanedOverlayNodeCount()
        if (orphans > 0) {
            EmbedLogger.warn("Cache", "$orphans node(s) on an unreported overlay surface — dropped")
        }

        manager.onCapture(
            nodes = snapshot.toCacheBaseNodes(),
            viewport = snapshot.toCacheViewport(),
            reason = reason,
            overlays = snapshot.toCacheOverlayBuckets(),
        )
        // Each accepted capture restarts the sync timer.
        scheduleCacheSync(reason)
    }

    /** Screen change: cancels any pending sync and reports the new screen to the cache. */
    suspend fun cacheScreenChange(screen: String) {
        // Cancelling here stops a sync scheduled for the screen being left from firing after the
        // cache has switched screens.
        cacheSyncJob?.cancel()
        cache?.onScreenChange(screen)
    }

    /** Replaces any pending sync with one that runs after a delay. */
    private fun scheduleCacheSync(reason: String) {
        val manager = cache ?: return
        val scope = cacheTriggerScope ?: this.scope
        cacheSyncJob?.cancel()
        cacheSyncJob = scope.launch {
            // This acts as a debounce. With captures at 0 s and 5 s, the first job is cancelled
            // and a single sync runs at about 13 s with the second capture's reason.
            delay(CACHE_SYNC_DEBOUNCE_MS)
            manager.syncNow(reason)
        }
    }

    /** Routes cache-trigger captures to [triggerScope]; ignored when there is no cache. */
    fun installCacheTriggers(triggerScope: CoroutineScope) {
        // This has an effect only if cache was set beforehand. Calling it earlier leaves captures
        // on the handle's own scope.
        if (cache == null) return
        this.cacheTriggerScope = triggerScope
    }

    /**
     * The capture is launched without being awaited, so the trigger callback returns immediately.
     * The navigating check happens again inside cacheCapture, when the capture actually runs.
     */
    internal fun onTriggerForCache(reason: PushReason) {
        if (navigating) {
            EmbedLogger.info("Cache", "trigger ${reason.name.lowercase()} dropped — navigation in flight")
            return
        }
        val scope = cacheTriggerScope ?: this.scope
        scope.launch { cacheCapture(reason.name.lowercase()) }
    }

    /**
     * Reports a screen change to the cache, captures the incoming screen once it has settled
     * and syncs. Cache-trigger captures are dropped while this runs.
     */
    fun scheduleCacheScreenChange(screen: String) {
        if (cache == null) return
        val scope = cacheTriggerScope ?: this.scope
        scope.launch {
            // The count is raised inside the launched coroutine, not at call time. Triggers that fire
            // before this coroutine starts are still captured.
            navigations.incrementAndGet()
            try {
                // Node ids of the screen being left, taken before the cache switches screens.
                val leaving = cache?.currentFile()?.nodes?.map { it.id }?.toSet() ?: emptySet()
                cacheScreenChange(screen)
                captureAfterNavigation(leaving)
                    ?.let {
                        cache?.onCapture(
                            nodes = it.toCacheBaseNodes(),
                            viewport = it.toCacheViewport(),
                            reason = "route",
                            overlays = it.toCacheOverlayBuckets(),
                        )
                    }
                // The sync runs even when no settled capture was produced.
                cache?.syncNow("route_settled")
            } finally {
                // Lowering the count in finally means a cancelled or failed navigation does not
                // leave cache triggers blocked; an overlapping one keeps them dropped until it ends.
                navigations.decrementAndGet()
            }
        }
    }

    /**
     * Captures the incoming screen once it has settled: the node ids have changed at least once,
     * at most a quarter of [previousIds] are still present, and the last three probes agree.
     * Probes up to 20 times, 150 ms apart, and falls back to the last capture.
     */
    private suspend fun captureAfterNavigation(previousIds: Set<String>): UiSnapshot? {
        // animatingSeen needs at least one change of key between probes, and settledPolls needs
        // three identical keys in a row. The earliest exit is therefore the fourth probe: old A,
        // new B, B, B. If the first probe already shows a screen that never changes, animatingSeen
        // stays false and all 20 probes run.
        val capture = captureForCache ?: return null
        var last: UiSnapshot? = null
        var previousKey: String? = null
        var animatingSeen = false
        var settledPolls = 0
        repeat(NAV_STABLE_MAX_ROUNDS) {
            // A null capture ends the whole function and returns the previous probe, which is null
            // on the first round.
            val snap = capture() ?: return last
            last = snap
            // The key joins the stableIds in order, so reordered nodes count as a change just as
            // added or removed ones do.
            val key = snap.nodes.joinToString(",") { it.stableId }
            if (previousKey != null && key != previousKey) animatingSeen = true
            settledPolls = if (key == previousKey) settledPolls + 1 else 0
            previousKey = key
            val current = snap.nodes.map { it.stableId }.toSet()
            // With no previous ids, the screen counts as replaced and only the change and
            // stability conditions apply.
            val shared = if (previousIds.isEmpty()) 0 else current.count { it in previousIds }
            val sharedRatio = if (previousIds.isEmpty()) 0f else shared.toFloat() / previousIds.size
            // With 40 previous ids and 8 still present, the ratio is 0.2, which passes. With 11
            // still present it is 0.275, which fails.
            val replaced = previousIds.isEmpty() || sharedRatio <= NAV_MAX_SHARED_RATIO
            if (animatingSeen && replaced && settledPolls >= NAV_OVERLAP_STABLE_ROUNDS) {
                EmbedLogger.info("Cache", "transition complete — ${current.size} nodes, $shared shared with the previous screen (${(sharedRatio * 100).toInt()}%)")
                return snap
            }
            // The delay also follows the last probe, so the loop adds up to 3 s of waiting on top
            // of the capture time.
            delay(NAV_STABLE_PROBE_MS)
        }
        EmbedLogger.warn("Cache", "transition did not clear in 20 probes — capturing anyway. Either the screens genuinely share most of their nodes, or this snapshot spans two screens; the node ids will say which.")
        return last
    }

    /**
     * Captures until two consecutive probes agree on the node ids. Probes up to 20 times,
     * 150 ms apart, and falls back to the last capture.
     */
    private suspend fun captureWhenStable(): UiSnapshot? {
        val capture = captureForCache ?: return null
        var lastSnapshot: UiSnapshot? = null
        var previousKey: String? = null
        repeat(NAV_STABLE_MAX_ROUNDS) { round ->
            val snap = capture() ?: return lastSnapshot
            val key = snap.nodes.joinToString(",") { it.stableId }
            // A match means two consecutive probes produced the same key, and the newer one is
            // returned. Matching at round 1, the second probe, returns without logging. Only later
            // matches are logged.
            if (key == previousKey) {
                if (round > 1) {
                    EmbedLogger.info("Cache", "tree stable after ${round + 1} probe(s) — ${snap.nodes.size} nodes")
                }
                return snap
            }
            // This only advances on a mismatch, so the fallback after 20 probes is the twentieth
            // probe.
            lastSnapshot = snap
            previousKey = key
            delay(NAV_STABLE_PROBE_MS)
        }
        EmbedLogger.warn("Cache", "tree never stabilised in 20 probes — capturing anyway (a permanently animating screen must not block the cache)")
        return lastSnapshot
    }
}
