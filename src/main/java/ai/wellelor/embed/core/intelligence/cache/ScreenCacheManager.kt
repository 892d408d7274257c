package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.config.isCacheSyncEnabled
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The per-screen cache behind the UI-graph sync.
 *
 * Every captured view is merged into a per-screen cache; the graph describing
 * which screen links to which is rebuilt from observed navigation. The
 * synchronizer uploads every changed screen (and the graph, if changed) in ONE
 * batched request.
 *
 * ### Guarantees
 * - **200 only confirms.** Dirty flags clear solely on an ack, and only
 *   for the revision that was sent (a cache that moved on mid-flight stays dirty).
 * - **Bounded.** Over [maxScreens] caches, other screens are evicted, clean ones
 *   first; the current screen is never evicted.
 * - **Resilient.** Bounded retries with backoff; exhausted attempts leave the
 *   data dirty for the next trigger.
 */
@EmbedInternalApi
class ScreenCacheManager(
    private val transport: UiGraphTransport,
    private val now: () -> String,
    private val appUserId: () -> String = { "" },
    private val elapsedMs: () -> Long = { 0L },
    private val flushTimeoutMs: Long = 3_000L,
    private val maxAttempts: Int = 3,
    private val baseBackoffMs: Long = 250L,
    private val maxScreens: Int = 3,
) {
    /** Per-screen caches, oldest insertion first. */
    private val files = linkedMapOf<String, ScreenCacheFile>()

    private var current: String? = null
    private var routeGraph: RouteGraphFile = emptyRouteGraph()

    /** Cache and sync counters. */
    val metrics = CacheMetrics()

    /** True while a sync request is in flight. */
    private var syncInFlight = false

    fun graph(): RouteGraphFile = routeGraph

    fun currentScreen(): String? = current

    fun currentFile(): ScreenCacheFile? = current?.let { files[it] }

    fun heldFiles(): List<ScreenCacheFile> = files.values.toList()

    /** Makes [screen] the current one. */
    fun openScreen(screen: String) {
        current = screen
        val held = files[screen]
        val note = if (held != null) " — resuming a cache of ${held.nodes.size} node(s)" else " — cache empty"
        EmbedLogger.info("Cache", "▶ screen opened '$screen'$note")
    }

    /**
     * Feed one captured view (visible-only nodes) into the current screen's cache.
     * Carries no capture trigger of its own. Marks the cache dirty only on a real
     * change; syncing is left to [syncNow].
     */
    suspend fun onCapture(
        nodes: List<WireNode>,
        viewport: List<Float>,
        reason: String = "unknown",
        overlays: List<OverlayBucket> = emptyList(),
    ) {
        // Without an open screen the capture is dropped and not counted.
        val screen = current ?: run {
            EmbedLogger.warn("Cache", "capture ignored — no screen open (reason=$reason)")
            return
        }
        metrics.captures += 1
        val overlaysLog = if (overlays.isEmpty()) "" else
            " overlays=" + overlays.joinToString(",") { "${it.overlayKey}(${it.nodes.size})" }
        EmbedLogger.info("Cache", "① capture reason=$reason nodes=${nodes.size} screen='$screen'$overlaysLog")

        val merged = mergeScreenCache(
            existing = files[screen],
            screen = screen,
            nodes = nodes,
            viewport = viewport,
            lastSeenAt = now(),
            overlays = overlays,
        )
        // Stored before the change check, so the merged value replaces the held one even when
        // nothing changed, and eviction then counts it.
        files[screen] = merged.value
        evictIfOverCap()

        if (!merged.changed) {
            metrics.suppressed += 1
            EmbedLogger.info("Cache", "② merge cached=${merged.value.nodes.size} · ③ no change — nothing to sync")
            return
        }
        EmbedLogger.info("Cache", "② merge cached=${merged.value.nodes.size} · ③ DIRTY (${merged.value.overlays.orEmpty().size} overlay(s))")
    }

    /**
     * Navigate to [to]. Flushes the screen being left (post-leave sync), then
     * opens the new screen's cache. If the leave-flush cannot confirm, the data
     * stays dirty and is retained into the next sync.
     */
    suspend fun onScreenChange(to: String) {
        val from = current
        // Reopening the same screen records no navigation, but still flushes and reopens.
        if (from != to) {
            routeGraph = recordNavigation(routeGraph, from, to, now())
            metrics.routeTransitions += 1
            EmbedLogger.info("Cache", "⇢ route ${from ?: "(start)"} → $to (${routeGraph.nodes.size} node(s), ${routeGraph.edges.size} edge(s))")
        }
        // On the first screen there is nothing to leave, so no flush.
        if (from != null) {
            // Post-leave flush: best-effort, bounded by the timeout.
            withTimeoutOrNull(flushTimeoutMs) { syncNow("screen_change") }
            // The timeout discards the sync's result, so the cache's own dirty flag is what tells
            // whether the leave-flush landed.
            val left = files[from]
            if (left != null && isScreenCacheDirty(left)) {
                EmbedLogger.warn("Cache", "⇥ leaving '$from' still DIRTY — retained for the next sync")
            } else {
                EmbedLogger.info("Cache", "⇥ leaving '$from' — fully synced")
            }
        }
        openScreen(to)
        // Runs after the switch, so the screen just left is now an eviction candidate.
        evictIfOverCap()
        EmbedLogger.info("Cache", "metrics ${metrics.summary()}")
    }

    /**
     * Upload every changed screen (+ the graph, if changed) in one request.
     * Returns true if nothing was dirty or the server acknowledged the upload.
     * A call made while another is in flight is skipped.
     */
    suspend fun syncNow(reason: String = "manual"): Boolean {
        // Returns false rather than true, so callers never read a disabled sync as confirmed.
        if (!isCacheSyncEnabled()) {
            EmbedLogger.info("Cache", "④ not sent — cacheSync disabled by action_config")
            return false
        }
        if (syncInFlight) {
            EmbedLogger.info("Cache", "④ sync skipped ($reason) — one already in flight")
            return false
        }
        val user = appUserId()
        // A blank user id sends nothing; data stays dirty for a later call.
        if (user.isBlank()) {
            EmbedLogger.info("Cache", "④ not sent — no app_user_id yet; cache stays DIRTY")
            return false
        }
        val request = buildUiGraphRequest(user, files.values.toList(), routeGraph, now())
            ?: return true // nothing dirty — nothing to attempt
        val payload = encodeUiGraphRequest(request)
        metrics.syncAttempts += 1
        metrics.screensSent += request.screens.size
        // Counts overlay nodes too, so it can exceed the logged node count when overlays are
        // present.
        metrics.nodesSent += request.screens.sumOf { f -> f.nodes.size + f.overlays.orEmpty().sumOf { it.nodes.size } }
        // Per-screen nodes only.
        val nodeCount = request.screens.sumOf { it.nodes.size }
        val graphFlag = if (request.graph != null) "yes" else "no"
        EmbedLogger.info("Cache", "④ sync ($reason) screens=${request.screens.size} graph=$graphFlag nodes=$nodeCount")

        // Cleared in finally so a throw or a cancellation, such as the leave-flush timeout firing
        // during a backoff delay, never leaves later syncs skipped for good.
        syncInFlight = true
        val result = try {
            sendWithRetry(payload, user)
        } finally {
            syncInFlight = false
        }
        return when (result) {
            is UiGraphResult.Ack -> {
                confirm(request)
                metrics.syncAcked += 1
                EmbedLogger.info("Cache", "⑤ 200 — ${result.counts.summary()} · ⑥ confirmed")
                true
            }
            is UiGraphResult.Rejected -> {
                // Permanent: not retried. Data stays dirty and unchanged.
                metrics.syncRejected += 1
                EmbedLogger.warn("Cache", "⑤ HTTP ${result.code} — rejected permanently (${result.error ?: "no detail"}); cache left DIRTY and unchanged")
                false
            }
            is UiGraphResult.Failed -> {
                EmbedLogger.warn("Cache", "⑦ sync abandoned after $maxAttempts attempt(s) — ${request.screens.size} screen(s) stay DIRTY for the next one")
                false
            }
        }
    }

    /** Clear dirty flags for what the server confirmed — only for unchanged revisions. */
    private fun confirm(request: UiGraphSyncRequest) {
        val seenAt = now()
        for (f in request.screens) {
            // A screen with no sent hash, or one evicted while the request was out, is left alone.
            val upToRev = request.contentHashes[f.screen] ?: continue
            val held = files[f.screen] ?: continue
            val updated = markScreenCacheSynced(held, upToRev, seenAt)
            // Getting the same instance back means the held cache no longer matches the revision
            // that was sent, so its dirty flag is kept.
            if (updated === held) {
                metrics.staleOnAck += 1
                EmbedLogger.info("Cache", "⑥ '${f.screen}' changed mid-flight — staying DIRTY")
                continue
            }
            files[f.screen] = updated
        }
        if (request.graph != null) {
            // The graph's revision is read under the "graph" key; with no hash there, the graph
            // stays dirty.
            val upToRev = request.contentHashes["graph"]
            if (upToRev != null) {
                val updated = markRouteGraphSynced(routeGraph, upToRev, seenAt)
                if (updated === routeGraph) {
                    metrics.staleOnAck += 1
                    EmbedLogger.info("Cache", "⑥ graph changed mid-flight — staying DIRTY")
                } else {
                    routeGraph = updated
                }
            }
        }
    }

    /** Bounded retries. Only transport failures retry; an ack or a rejection ends it. */
    private suspend fun sendWithRetry(payload: String, appUserId: String): UiGraphResult {
        val bytes = payload.encodeToByteArray().size
        metrics.lastPayloadBytes = bytes
        // Returned as is only when maxAttempts is zero or less and the loop never runs.
        var last: UiGraphResult = UiGraphResult.Failed("not attempted")
        for (attempt in 0 until maxAttempts) {
            val start = elapsedMs()
            val result = try {
                transport.send(payload, appUserId)
            } catch (t: Throwable) {
                // Any throwable but a cancellation becomes a retryable failure labelled with its class name.
                if (t is CancellationException) throw t
                UiGraphResult.Failed(t::class.simpleName ?: "throw")
            }
            // Latency is recorded for every attempt, failed ones included; with the default clock
            // every value is 0.
            val elapsed = elapsedMs() - start
            metrics.lastLatencyMs = elapsed
            metrics.totalLatencyMs += elapsed
            last = result
            when (result) {
                is UiGraphResult.Ack -> {
                    // Bytes count as sent only on an ack; the size is of the UTF-8 encoding, not
                    // the character count.
                    metrics.bytesSent += bytes
                    return result
                }
                is UiGraphResult.Rejected -> {
                    // A rejection counts as a failed attempt but ends the loop without a retry.
                    metrics.failedAttempts += 1
                    return result
                }
                is UiGraphResult.Failed -> {
                    metrics.failedAttempts += 1
                    if (attempt < maxAttempts - 1) {
                        // With the default three attempts only attempts 0 and 1 back off, so the
                        // waits are 250 ms then 1000 ms, 1250 ms in all before giving up.
                        val backoff = baseBackoffMs * (3L * attempt + 1L) // 250, 1000, 1750 …
                        metrics.retries += 1
                        EmbedLogger.warn("Cache", "⑦ attempt ${attempt + 1}/$maxAttempts failed (${result.error ?: "no detail"}) — retry in ${backoff}ms")
                        delay(backoff)
                    }
                }
            }
        }
        // Attempts exhausted: nothing is cleared, so the data stays dirty and the
        // next trigger retries.
        metrics.abandoned += 1
        return last
    }

    /**
     * Enforce the bound: hold at most [maxScreens] caches. Clean screens are
     * evicted first, oldest first; a dirty one is dropped only when no clean one
     * is left. The current screen is never evicted.
     */
    private fun evictIfOverCap() {
        if (files.size <= maxScreens) return
        val candidates = files.keys.filter { it != current }
            // Prefer evicting a CLEAN screen; drop a dirty one only as a last resort.
            .sortedBy { k -> files[k]?.let { if (isScreenCacheDirty(it)) 1 else 0 } ?: 0 }
        for (k in candidates) {
            // Stops as soon as the cap is met, so at most the excess is removed.
            if (files.size <= maxScreens) break
            val dropped = files.remove(k) ?: continue
            if (isScreenCacheDirty(dropped)) {
                metrics.droppedWhileDirty += 1
                EmbedLogger.warn("Cache", "✕ evicted '$k' while still DIRTY (${dropped.nodes.size} node(s)) — cap is $maxScreens screen(s)")
            } else {
                EmbedLogger.info("Cache", "✕ evicted '$k' — already synced")
            }
        }
    }
}
