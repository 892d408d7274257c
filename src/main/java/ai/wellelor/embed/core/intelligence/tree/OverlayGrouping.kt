package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Builds the grouped `overlays` list by partitioning the flat `nodes[]` into
 * surfaces via `overlayId` and resolving each surface's parent key (for nesting
 * detection). Overlays that own no nodes are skipped.
 *
 * Pure cross-platform Kotlin — no Android imports.
 *
 * Each surface gets a key:
 *   - PREFERENCE: a meaningful `testID`/`identifier` → stable named key `kind:slug(id)`
 *   - FALLBACK:   no usable id                      → `source:<hash of the sorted node ids>`
 *
 * The result is ordered by layer.
 */
@EmbedInternalApi
public fun computeOverlaySurfaces(nodes: List<UiNode>, metas: List<OverlayMeta>): List<ResolvedOverlay> {
    if (metas.isEmpty()) return emptyList()

    // Group node ids by overlay; overlay 0 is the host base surface and is not grouped.
    val idsByOverlay = LinkedHashMap<Int, MutableList<String>>()
    for (n in nodes) {
        if (n.overlayId != 0) idsByOverlay.getOrPut(n.overlayId) { mutableListOf() }.add(n.stableId)
    }

    // The base surface has an empty key, so it never becomes a parent key.
    val keyByOverlayId = HashMap<Int, String>()
    keyByOverlayId[0] = ""

    val out = mutableListOf<ResolvedOverlay>()
    // Sorting by overlayId means a parent's key is known only if its id is lower than the child's.
    // An overlay that owns no nodes never gets a key, so its children get a null parentKey.
    for (m in metas.sortedBy { it.overlayId }) {
        val ids = idsByOverlay[m.overlayId] ?: continue
        if (ids.isEmpty()) continue

        val testIdSlug = slug(m.testID)
        // testID takes priority over identifier. identifier is used only when testID slugs to
        // empty.
        val idPart = testIdSlug.ifEmpty { slug(m.identifier) }
        // Sorting the ids keeps the fallback hash independent of node order.
        val overlayKey = if (idPart.isNotEmpty()) {
            // Named surface — stable across renders/geometry.
            "${m.kind}:$idPart"
        } else {
            // Anonymous fallback — source plus a hash of the surface's sorted node ids.
            val idsHash = shortHash(ids.sorted().joinToString("|"))
            "${m.source}:$idsHash"
        }
        keyByOverlayId[m.overlayId] = overlayKey

        val parentKey = keyByOverlayId[m.parentOverlayId]?.takeIf { it.isNotEmpty() }
        out += ResolvedOverlay(
            overlayId = m.overlayId,
            overlayKey = overlayKey,
            kind = m.kind,
            source = m.source,
            layer = m.layer,
            parentOverlayKey = parentKey,
        )
    }
    // sortedBy is stable, so overlays on the same layer stay in overlayId order.
    return out.sortedBy { it.layer }
}

// --- helpers -----------------------------------------------------------------

private fun slug(input: String?): String {
    val n = normaliseForMatch(input)
    if (n.isEmpty()) return ""
    // Keep the id stem short and stable — first few tokens.
    return n.split(' ').filter { it.isNotEmpty() }.take(4).joinToString("_")
}
