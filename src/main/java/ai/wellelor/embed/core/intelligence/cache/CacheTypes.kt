package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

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
