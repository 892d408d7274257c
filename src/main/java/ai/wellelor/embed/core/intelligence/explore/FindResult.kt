package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.tree.UiNode

/**
 * The outcome of a successful find: the matched node, the tier that decided it, its score,
 * whether the match was ambiguous, the runner-up ratio and the candidates considered.
 */
data class FindResult(
    val node: UiNode,
    val source: MatchSource,
    val score: Double,
    val ambiguous: Boolean,
    val runnerUpRatio: Double,
    val candidates: List<UiNode>,
)
