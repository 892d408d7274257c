/*
 * Finds the node that a search is scoped to inside a UI snapshot, and provides the filters that
 * narrow candidate nodes. resolveScope first tries a stable-id lookup, then picks the first node
 * whose normalised text contains the inside-text needle, optionally limited by role. Other filters
 * test whether a node lies under the anchor by dotted path prefix, whether its role suits the
 * requested find kind and whether it contains forbidden text. applyNth then picks one result.
 */
package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.protocol.FindKind
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.protocol.KindSpec
import ai.wellelor.embed.core.intelligence.protocol.RoleSpec
import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.normaliseForMatch

// Scope interpretation + in-scope/kind/nth filtering.

internal fun resolveScope(snapshot: UiSnapshot, target: FindTarget): UiNode? {
    // A stableId scope wins outright.
    stableIdScopeOrNull(target)?.let { sid -> snapshot.byStableId(sid)?.let { return it } }
    // A stable id that names no node falls through to this text search.
    val text = target.insideText ?: return null
    val needle = normaliseForMatch(text)
    // An empty needle would match every node through contains, so it gives no scope.
    if (needle.isEmpty()) return null
    // The earliest node in snapshot order wins.
    return snapshot.nodes.firstOrNull { n ->
        (target.insideRole == null || roleMatches(n.role, target.insideRole)) &&
            n.normalizedText.contains(needle)
    }
}

private fun stableIdScopeOrNull(target: FindTarget): String? = target.insideStableId

/**
 * An unrecognised role spec matches nothing, so a text scope that carries one always resolves to
 * null.
 */
internal fun roleMatches(role: NodeRole, spec: RoleSpec?): Boolean = when (spec) {
    null -> true
    is RoleSpec.Known -> role == spec.role
    is RoleSpec.Unrecognised -> false
}

/** Whether [node] is a descendant of [anchor] (or the anchor itself). */
internal fun isWithin(snapshot: UiSnapshot, node: UiNode, anchor: UiNode): Boolean {
    // Comparing indices handles the anchor itself before any path lookup.
    if (node.index == anchor.index) return true
    val anchorPath = snapshot.paths[anchor.stableId] ?: return false
    val nodePath = snapshot.paths[node.stableId] ?: return false
    // The trailing dot stops anchor path "1.2" from claiming "1.20" as a descendant.
    return nodePath.startsWith("$anchorPath.")
}

// ── item / kind / forbidden filtering ────────────────────────────────────────

internal fun kindOk(node: UiNode, kind: KindSpec?): Boolean {
    val k = kind ?: return true
    return when (k) {
        is KindSpec.Unrecognised -> true // a new kind never hard-excludes
        is KindSpec.Known -> when (k.kind) {
            FindKind.TAP, FindKind.ACTION -> node.role != NodeRole.TEXT && node.role != NodeRole.HEADING
            FindKind.ARTICLE -> node.role == NodeRole.LISTITEM || node.role == NodeRole.CARD ||
                node.role == NodeRole.LINK || node.role == NodeRole.ROW
            FindKind.NAVIGATION -> node.role == NodeRole.TAB || node.role == NodeRole.NAVIGATION ||
                node.role == NodeRole.BUTTON || node.role == NodeRole.LINK
            FindKind.INFO_QUERY, FindKind.PRESENCE_CHECK, FindKind.ANY -> true
        }
    }
}

internal fun notForbidden(node: UiNode, forbid: String?): Boolean {
    if (forbid == null) return true
    val f = normaliseForMatch(forbid)
    // An empty forbid string after normalisation would reject every node, so it is ignored.
    if (f.isEmpty()) return true
    // Subtree text is also checked, so a container holding forbidden text is excluded too.
    return !node.normalizedText.contains(f) && !node.subtreeText.contains(f)
}

/** Apply `nth` selection; falls back to the first item when `nth` is null or out of range. */
internal fun <T> applyNth(items: List<T>, nth: Int?): T? {
    if (items.isEmpty()) return null
    // For example, nth 5 over three items falls back to item 0, and a negative nth does the same.
    if (nth != null && nth in items.indices) return items[nth]
    return items.first()
}
