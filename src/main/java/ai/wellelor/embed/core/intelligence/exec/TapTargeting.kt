package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.normaliseForMatch

/**
 * Tap-targeting helpers: resolve a node the model addressed (for example a tag/label chip or a
 * row's secondary text, which is not itself activatable) to an activatable node.
 */
object TapTargeting {

    /**
     * Walk up from [node] to the nearest tappable ancestor, following at most 32 parent links.
     * Returns null when there is none.
     */
    fun nearestActivatableAncestor(snapshot: UiSnapshot, node: UiNode): UiNode? {
        var p = node.parentIndex
        var guard = 0
        // Negative parentIndex marks the root; the 32-link cap ends the walk even if parent links
        // form a cycle.
        while (p >= 0 && guard++ < TAP_ANCESTOR_CLIMB_LIMIT) {
            // An out-of-range parent index ends the walk with null instead of throwing.
            val anc = snapshot.nodes.getOrNull(p) ?: return null
            if (anc.tappable) return anc
            p = anc.parentIndex
        }
        return null
    }

    /**
     * Find another tappable node whose normalized text contains the normalized text of [node]
     * (its raw text when present, else its normalized text), or is contained in it. Visible
     * candidates are preferred, then the shortest text, then the lowest index. Returns null when
     * [node] has no matchable text or no such twin exists.
     */
    fun activatableTwin(snapshot: UiSnapshot, node: UiNode): UiNode? {
        val source = if (node.text.isNotEmpty()) node.text else node.normalizedText
        val needle = normaliseForMatch(source)
        if (needle.isEmpty()) return null
        // Identity check skips node itself; containment either way lets "Save" match "Save
        // changes" and the reverse.
        val twins = snapshot.nodes.filter { n ->
            n !== node && n.tappable && n.normalizedText.isNotEmpty() &&
                (n.normalizedText.contains(needle) ||
                    needle.contains(n.normalizedText))
        }
        if (twins.isEmpty()) return null
        // Descending on visible puts true first, so a shorter hidden match loses to any visible
        // one.
        return twins.minWithOrNull(
            compareByDescending<UiNode> { it.visible }
                .thenBy { it.normalizedText.length }
                .thenBy { it.index },
        )
    }
}
