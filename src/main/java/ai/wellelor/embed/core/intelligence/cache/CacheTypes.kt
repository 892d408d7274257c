package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.HostAppInfo
import ai.wellelor.embed.core.foundation.SDK_NAME
import ai.wellelor.embed.core.foundation.SDK_VERSION
import ai.wellelor.embed.core.foundation.currentPlatform
import ai.wellelor.embed.core.intelligence.tree.shortHash
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Version of the cache payload schema. */
@EmbedInternalApi
public const val CACHE_SCHEMA_VERSION: Int = 1

/** Sync lifecycle states of a cached node. */
@EmbedInternalApi
public const val SYNC_DIRTY: String = "dirty"

/**
 * The counterpart of SYNC_DIRTY. markDirty switches state to SYNC_DIRTY but carries lastSyncedAt
 * and contentHash over unchanged, so a dirty node still records its last synced time and hash.
 */
@EmbedInternalApi
public const val SYNC_SYNCED: String = "synced"

/**
 * Marks [sync] dirty. An existing `dirtySince` is kept; otherwise [ts]
 * becomes the start of the dirty period.
 */
@EmbedInternalApi
public fun markDirty(sync: SyncMeta, ts: String): SyncMeta =
    SyncMeta(state = SYNC_DIRTY, dirtySince = sync.dirtySince ?: ts, lastSyncedAt = sync.lastSyncedAt, contentHash = sync.contentHash)

/**
 * True when [a] already records every field the wire would carry for node
 * [b], compared field by field.
 */
@EmbedInternalApi
public fun sameWireFields(a: CachedNode, b: WireNode): Boolean =
    a.role == b.role &&
        a.testId == b.testId &&
        a.text == b.text &&
        a.value == b.value &&
        a.placeholder == b.placeholder &&
        a.subtreeText == b.subtreeText &&
        a.actions == b.actions &&
        a.tappable == b.tappable &&
        a.editable == b.editable &&
        a.scrollable == b.scrollable &&
        a.visible == b.visible &&
        a.visibleFraction == b.visibleFraction &&
        a.selected == b.selected &&
        a.checked == b.checked &&
        a.secure == b.secure &&
        a.bounds == b.bounds &&
        a.parentId == b.parentId &&
        a.depth == b.depth &&
        a.layer == b.layer

/** A graph with no screens, no edges and nothing to sync. */
@EmbedInternalApi
public fun emptyRouteGraph(): RouteGraphFile = RouteGraphFile()

@EmbedInternalApi
public fun isScreenCacheDirty(f: ScreenCacheFile): Boolean = f.sync.state == SYNC_DIRTY

/** Defaults are written out, so every file on the wire carries its type and schema version. */
private val cacheJson = Json { encodeDefaults = true }

/** Timestamps and counters: they move on every capture or visit, so no revision reads them. */
private val VOLATILE_KEYS = setOf(
    "_firstSeen", "_lastSeen", "_seenCount", "firstSeen", "lastSeen", "lastClosedAt",
    "captureCount", "visitCount", "count", "lastViewport", "sync",
)

private fun JsonElement.withoutVolatile(): JsonElement = when (this) {
    is JsonObject -> JsonObject(filterKeys { it !in VOLATILE_KEYS }.mapValues { it.value.withoutVolatile() })
    is JsonArray -> JsonArray(map { it.withoutVolatile() })
    else -> this
}

/** Content revision of a screen cache; equal for two captures that only differ in when they were seen. */
private fun screenCacheRevision(f: ScreenCacheFile): String =
    shortHash(cacheJson.encodeToJsonElement(ScreenCacheFile.serializer(), f).withoutVolatile().toString())

/** Content revision of the route graph; visit counts and times are left out. */
private fun routeGraphRevision(g: RouteGraphFile): String =
    shortHash(cacheJson.encodeToJsonElement(RouteGraphFile.serializer(), g).withoutVolatile().toString())

/**
 * Merges wire nodes into cached ones by id. Held nodes keep their order and stay cached when
 * absent from this capture; new ids are appended. A seen node keeps its _firstSeen.
 */
private fun mergeNodes(held: List<CachedNode>, wire: List<WireNode>, ts: String): List<CachedNode> {
    val byId = LinkedHashMap<String, CachedNode>()
    held.associateByTo(byId) { it.id }
    for (w in wire) {
        val old = byId[w.id]
        byId[w.id] = if (old != null && sameWireFields(old, w)) {
            old.copy(lastSeen = ts, seenCount = old.seenCount + 1)
        } else {
            CachedNode(
                w.id, w.role, w.testId, w.text, w.value, w.placeholder, w.subtreeText, w.actions,
                w.tappable, w.editable, w.scrollable, w.visible, w.visibleFraction, w.selected,
                w.checked, w.secure, w.bounds, w.parentId, w.depth, w.layer,
                firstSeen = old?.firstSeen ?: ts, lastSeen = ts, seenCount = (old?.seenCount ?: 0) + 1,
            )
        }
    }
    return byId.values.toList()
}

/**
 * Overlays seen in this capture are merged into their records (or added); a record whose
 * overlay is gone is marked closed at [ts]. Null while no overlay was ever seen.
 */
private fun mergeOverlays(held: List<OverlayRecord>?, buckets: List<OverlayBucket>, ts: String): List<OverlayRecord>? {
    if (held == null && buckets.isEmpty()) return null
    val byKey = LinkedHashMap<String, OverlayRecord>()
    held.orEmpty().forEach { r ->
        byKey[r.overlayKey] = if (r.present && buckets.none { it.overlayKey == r.overlayKey }) r.copy(present = false, lastClosedAt = ts) else r
    }
    for (b in buckets) {
        val old = byKey[b.overlayKey]
        byKey[b.overlayKey] = OverlayRecord(
            overlayKey = b.overlayKey,
            kind = b.kind,
            source = b.source,
            layer = b.layer,
            parentOverlayKey = b.parentOverlayKey,
            firstSeen = old?.firstSeen ?: ts,
            lastSeen = ts,
            lastClosedAt = old?.lastClosedAt,
            captureCount = (old?.captureCount ?: 0) + 1,
            viewport = b.viewport,
            nodes = mergeNodes(old?.nodes.orEmpty(), b.nodes, ts),
            paths = old?.paths.orEmpty() + b.paths,
        )
    }
    return byKey.values.toList()
}

/**
 * Folds one capture into [existing] (or a new cache for [screen]). [MergeResult.changed] is
 * true only when the content revision moved; then the cache is marked dirty.
 */
@EmbedInternalApi
public fun mergeScreenCache(
    existing: ScreenCacheFile?,
    screen: String,
    nodes: List<WireNode>,
    viewport: List<Float>,
    lastSeenAt: String,
    overlays: List<OverlayBucket>,
): MergeResult<ScreenCacheFile> {
    val merged = ScreenCacheFile(
        screen = screen,
        firstSeen = existing?.firstSeen ?: lastSeenAt,
        lastSeen = lastSeenAt,
        captureCount = (existing?.captureCount ?: 0) + 1,
        lastViewport = viewport,
        nodes = mergeNodes(existing?.nodes.orEmpty(), nodes, lastSeenAt),
        overlays = mergeOverlays(existing?.overlays, overlays, lastSeenAt),
        paths = existing?.paths.orEmpty(),
        sync = existing?.sync ?: SyncMeta(),
    )
    val changed = existing == null || screenCacheRevision(existing) != screenCacheRevision(merged)
    return MergeResult(if (changed) merged.copy(sync = markDirty(merged.sync, lastSeenAt)) else merged, changed)
}

/**
 * Records a visit of [to] and, when coming [from] a screen, the edge between them. The graph
 * turns dirty only when a screen or an edge is new.
 */
@EmbedInternalApi
public fun recordNavigation(graph: RouteGraphFile, from: String?, to: String, ts: String): RouteGraphFile {
    val nodes = graph.nodes.toMutableList()
    fun visit(screen: String, bump: Boolean) {
        val i = nodes.indexOfFirst { it.screen == screen }
        if (i < 0) nodes += RouteGraphNode(screen, ts, ts, 1)
        else if (bump) nodes[i] = nodes[i].copy(lastSeen = ts, visitCount = nodes[i].visitCount + 1)
    }
    if (from != null) visit(from, bump = false)
    visit(to, bump = true)
    val edges = graph.edges.toMutableList()
    if (from != null) {
        val i = edges.indexOfFirst { it.from == from && it.to == to }
        if (i < 0) edges += RouteGraphEdge(from, to, 1, ts, ts)
        else edges[i] = edges[i].copy(count = edges[i].count + 1, lastSeen = ts)
    }
    val next = graph.copy(nodes = nodes, edges = edges)
    return if (routeGraphRevision(next) != routeGraphRevision(graph)) next.copy(sync = markDirty(graph.sync, ts)) else next
}

/**
 * One request with every dirty screen and the graph when it is dirty, each with the revision
 * sent (the graph's under "graph"). Null when nothing is dirty.
 */
@EmbedInternalApi
public fun buildUiGraphRequest(
    appUserId: String,
    files: List<ScreenCacheFile>,
    graph: RouteGraphFile,
    sentAt: String,
): UiGraphSyncRequest? {
    val screens = files.filter(::isScreenCacheDirty)
    val graphDirty = graph.sync.state == SYNC_DIRTY
    if (screens.isEmpty() && !graphDirty) return null
    val hashes = screens.associate { it.screen to screenCacheRevision(it) }.toMutableMap()
    if (graphDirty) hashes["graph"] = routeGraphRevision(graph)
    return UiGraphSyncRequest(
        appUserId = appUserId,
        sdk = UiGraphSdkInfo(sdkName = SDK_NAME, sdkVersion = SDK_VERSION, platform = currentPlatform()),
        appVersion = HostAppInfo.appVersion,
        schemaVersion = CACHE_SCHEMA_VERSION,
        sentAt = sentAt,
        screens = screens,
        graph = graph.takeIf { graphDirty },
        contentHashes = hashes,
    )
}

@EmbedInternalApi
public fun encodeUiGraphRequest(r: UiGraphSyncRequest): String =
    cacheJson.encodeToString(UiGraphSyncRequest.serializer(), r)

/**
 * Marks [held] synced at [at] if its content is still revision [upToRev]; otherwise returns
 * [held] itself, which stays dirty.
 */
@EmbedInternalApi
public fun markScreenCacheSynced(held: ScreenCacheFile, upToRev: String, at: String): ScreenCacheFile =
    if (screenCacheRevision(held) != upToRev) held
    else held.copy(sync = SyncMeta(state = SYNC_SYNCED, lastSyncedAt = at, contentHash = upToRev))

/** The graph counterpart of [markScreenCacheSynced]. */
@EmbedInternalApi
public fun markRouteGraphSynced(graph: RouteGraphFile, upToRev: String, at: String): RouteGraphFile =
    if (routeGraphRevision(graph) != upToRev) graph
    else graph.copy(sync = SyncMeta(state = SYNC_SYNCED, lastSyncedAt = at, contentHash = upToRev))
