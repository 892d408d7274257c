/*
 * Holds the optional clauses of a find call's target block as one immutable value. Every field
 * defaults to null, so a caller sets only the clauses it needs.
 */
package ai.wellelor.embed.core.intelligence.protocol

import ai.wellelor.embed.core.intelligence.tree.Bounds

/**
 * The `target` block of a find call, made of optional clauses.
 */
data class FindTarget(
    val stableId: String? = null,
    val identifier: String? = null,
    val text: String? = null,
    val role: RoleSpec? = null,
    val bounds: Bounds? = null,
    val tokens: List<String>? = null,
    val kind: KindSpec? = null,
    val insideStableId: String? = null,
    val insideText: String? = null,
    val insideRole: RoleSpec? = null,
    val forbidText: String? = null,
    val nthMatch: Int? = null,
) {
    companion object {
        /**
         * A shared target in which every clause is null.
         */
        val EMPTY = FindTarget()
    }
}
