package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.protocol.FindKind
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.protocol.KindSpec
import ai.wellelor.embed.core.intelligence.protocol.RoleSpec
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.normaliseForMatch
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy
import kotlin.comparisons.thenByDescending

/**
 * Deterministic element resolution.
 *
 * Resolution chain, in strict priority order (the first that yields a
 * candidate wins; lower layers never run once a higher layer has a result):
 *
 * ```
 *   1. stableId      exact recorded id, or its nearest tappable ancestor
 *   2. identifier    resource-id / testTag exact match
 *   3. text          ranked text match (see [scoreText])
 *   3.5 subtree      every needle token inside a node's subtree text
 *   4. role-only     no text/identifier/stableId given; ranked by visibility
 *   5. bounds        IoU against a previously-recorded rect
 * ```
 *
 * Every layer only considers in-scope, kind-correct, not-forbidden nodes.
 *
 * @property ambiguityRatio runner-up-over-winner score ratio at or above which a
 *   winning text match is flagged `ambiguous=true`.
 * @property promoteMaxDepth how many ancestors a chosen node may walk up when
 *   promoting it to a containing element.
 */
class Explorer(
    private val ambiguityRatio: Double = DEFAULT_AMBIGUITY_RATIO,
    private val promoteMaxDepth: Int = DEFAULT_PROMOTE_DEPTH,
) {
    // Ranking cascade for text matches, lexicographic:
    //   * strong matches (strength >= 2.0) first.
    //   * effective visibility — on screen AND on the topmost layer.
    //   * match strength.
    //   * text score.
    //   * distance to the viewport center, nearest first.
    //   * snapshot index — a total order so the pick does not depend on sort stability.
    private val scoredOrder: Comparator<Scored> =
        compareByDescending<Scored> { it.strength >= 2.0 }
            .thenByDescending { it.effVisible }
            .thenByDescending { it.strength }
            .thenByDescending { it.score }
            .thenBy { it.dist }
            .thenBy { it.node.index }

    /**
     * Resolve [target] against [snapshot]. Returns null when no layer produces
     * a match.
     */
    fun find(snapshot: UiSnapshot, target: FindTarget): FindResult? {
        // Computed once and shared by every layer; a null scope lets isCandidate accept nodes
        // anywhere in the snapshot.
        val scope = resolveScope(snapshot, target)

        // Layer 1 — exact stableId. When the recorded node itself does not pass the
        // candidate checks, its nearest tappable, kind-correct ancestor is tried.
        target.stableId?.let { id ->
            snapshot.byStableId(id)?.let { node ->
                if (isCandidate(scope, snapshot, target, node)) {
                    // Exact-id hits get a fixed score and are never flagged ambiguous, since
                    // result() hardcodes that.
                    return result(node, MatchSource.STABLE_ID, 1000.0, listOf(node))
                }
                // Promotion runs only when the recorded node itself is rejected. The ancestor must
                // still pass the scope and forbidText checks below.
                promoteToTappable(snapshot, node, target.kind)?.let { promoted ->
                    if (isCandidate(scope, snapshot, target, promoted)) {
                        return result(promoted, MatchSource.STABLE_ID, 1000.0, listOf(promoted))
                    }
                }
            }
        }

        // Layer 2 — exact identifier (resource-id / testTag). Highest text-class
        // confidence: the developer named it.
        target.identifier?.let { ident ->
            val hits = snapshot.nodes.filter { it.identifier == ident && isCandidate(scope, snapshot, target, it) }
            if (hits.isNotEmpty()) {
                // The first hit in snapshot order wins. nthMatch is not applied in this layer, and
                // the candidate list is capped at five.
                return result(hits[0], MatchSource.IDENTIFIER, 900.0, hits.take(5))
            }
        }

        // Layer 3 — ranked text match.
        val needle = normaliseForMatch(target.text)
        // Text that normalises to empty skips layers 3 and 3.5. It also blocks layer 4, which
        // checks the raw text for null.
        if (needle.isNotEmpty()) {
            scoredText(snapshot, target, needle) { isCandidate(scope, snapshot, target, it) }?.let { return it }
        }

        // Layer 3.5 — subtree-text fallback for nested structure. Runs when the needle has
        // several words or the target kind asks for a tappable element (tap, action,
        // navigation): any candidate node whose subtree text contains every token of the
        // needle is eligible.
        if (needle.isNotEmpty() && (needle.contains(' ') || target.kind.let { it is KindSpec.Known && (it.kind == FindKind.TAP || it.kind == FindKind.ACTION || it.kind == FindKind.NAVIGATION) })) {
            // Reached only when layer 3 found nothing or its nthMatch was out of range.
            subtreeText(snapshot, target, needle) { isCandidate(scope, snapshot, target, it) }?.let { return it }
        }

        // Layer 4 — role-only. Only when a role is given and no text to match on.
        target.role?.let { role ->
            if (target.text == null && target.identifier == null && target.stableId == null) {
                val hits =
                    snapshot.nodes.filter {
                        roleMatches(it.role, role) && isCandidate(scope, snapshot, target, it)
                    }
                val ranked = rankByVisibility(snapshot, hits)
                // An nthMatch past the end of the ranked list yields null, and resolution falls
                // through to the bounds layer.
                applyNth(
                    ranked,
                    target.nthMatch,
                )?.let { return result(promote(snapshot, it), MatchSource.ROLE, 100.0, ranked.take(5)) }
            }
        }

        // Layer 5 — bounds-IoU. Last resort, only when nothing else matched.
        target.bounds?.let { box ->
            val best = boundsIoU(snapshot, box) { isCandidate(scope, snapshot, target, it) }
            if (best != null) {
                best.let { (node, iou) ->
                    return result(node, MatchSource.BOUNDS, iou * 100.0, listOf(node))
                }
            }
        }

        return null
    }

    /** Score text hits and pick the winner; null if nothing matched. */
    private fun scoredText(
        snapshot: UiSnapshot,
        target: FindTarget,
        needle: String,
        passes: (UiNode) -> Boolean,
    ): FindResult? {
        // Zero when there are no nodes or no layering, so the gate below never applies.
        val topLayer = snapshot.nodes.maxOfOrNull { it.layer } ?: 0
        val center = viewportCenter(snapshot)
        val roleIntent = (target.role as? RoleSpec.Known)?.role
        val scored =
            snapshot.nodes
                .filter { passes(it) }
                .mapNotNull { node ->
                    val match = scoreText(needle, node, roleIntent) ?: return@mapNotNull null
                    val vf = node.visibleFraction
                    // A node below the topmost layer counts as not effectively visible;
                    // with no layering (`topLayer == 0`) nothing is gated.
                    val layerGated = topLayer >= 1 && node.layer < topLayer
                    // A node under 5% visible is never effectively visible, even on the top layer.
                    val effVisible = vf >= MIN_VISIBLE && !layerGated
                    // Partially visible nodes score lower so a tie with a mostly visible
                    // node breaks toward the latter.
                    var score = match.score
                    // The penalty applies only to the 5–50% band. For example, score 10 at vf 0.3
                    // becomes 7, while a node at vf 0.02 keeps its full score but loses effVisible
                    // instead.
                    if (vf >= MIN_VISIBLE && vf < HALF_VISIBLE) score *= 0.7
                    Scored(node, match.strength, score, effVisible, centerDistance(node, center))
                }
        if (scored.isEmpty()) return null

        val ranked = scored.sortedWith(scoredOrder)
        // An out-of-range nthMatch returns null here, which lets layer 3.5 try.
        val winner = applyNth(ranked, target.nthMatch) ?: return null

        // Ambiguity: a runner-up in the SAME visibility class near the winner's score.
        // A winner with no same-class runner is trivially unambiguous.
        var ratio = 0.0
        // This list still contains the winner. The runner-up is the first other entry in cascade
        // order, not necessarily the next-highest score, so the ratio can exceed 1 when nthMatch
        // skips ahead.
        val sameClass = ranked.filter { it.effVisible == winner.effVisible }
        // A zero winner score would divide by zero, so the ratio stays 0 and the result is
        // unambiguous.
        if (sameClass.size >= 2 && winner.score > 0) {
            sameClass.firstOrNull { it.node.index != winner.node.index }?.let { runnerUp ->
                ratio = runnerUp.score / winner.score
            }
        }
        // With ambiguityRatio 0.85, a winner of 10 against a runner-up of 9 gives ratio 0.9 and is
        // flagged ambiguous. The reported score is the penalised one, while the node is the
        // promoted element.
        return FindResult(
            promote(snapshot, winner.node),
            MatchSource.TEXT,
            winner.score,
            ratio >= ambiguityRatio,
            ratio,
            ranked.take(5).map { it.node },
        )
    }

    /**
     * Subtree-text fallback: pick the candidate node whose recursive
     * [UiNode.subtreeText] contains every needle token, ranked visible-first, shortest
     * subtree text first, closest-to-viewport-center, then by snapshot [UiNode.index] so the
     * pick is a total order independent of input arrangement.
     *
     * Returns null when no eligible node covers every token.
     */
    private fun subtreeText(
        snapshot: UiSnapshot,
        target: FindTarget,
        needle: String,
        passes: (UiNode) -> Boolean,
    ): FindResult? {
        // Containment below is a substring test, so a token like "cat" also matches "category".
        // Repeated spaces produce empty pieces, which are dropped here.
        val tokens = needle.split(' ').filter { it.isNotEmpty() }
        val center = viewportCenter(snapshot)
        val hits =
            snapshot.nodes
                .filter { passes(it) }
                .filter { it.subtreeText.isNotEmpty() && tokens.all { tok -> tok in it.subtreeText } }
                .sortedWith(
                    compareByDescending<UiNode> { it.visible }
                        // the inner-most match sits in the shortest subtreeText
                        .thenBy { it.subtreeText.length }
                        .thenBy { centerDistance(it, center) }
                        // total-order tiebreak
                        .thenBy { it.index },
                )
        if (hits.isEmpty()) return null
        val winner = applyNth(hits, target.nthMatch) ?: return null
        return result(promote(snapshot, winner), MatchSource.SUBTREE, 50.0, hits.take(5))
    }

    /** Layer 5 — bounds-intersection-over-union against a previously-recorded rect. */
    private fun boundsIoU(
        snapshot: UiSnapshot,
        box: Bounds,
        passes: (UiNode) -> Boolean,
    ): Pair<UiNode, Double>? {
        var best: Pair<UiNode, Double>? = null
        for (n in snapshot.nodes) {
            if (!passes(n)) continue
            val b = n.bounds ?: continue
            val iou = iouOf(b, box)
            // The comparison is strict, so on equal IoU the earliest node in snapshot order is
            // kept.
            if (iou > 0 && (best == null || iou > best.second)) best = n to iou
        }
        // Accept only a meaningful geometric overlap — a 1-px graze is not a match.
        return best?.takeIf { it.second >= 0.10 }
    }

    /**
     * This ranking uses the raw visible flag with no layer gating, unlike the text cascade.
     */
    private fun rankByVisibility(
        snapshot: UiSnapshot,
        nodes: List<UiNode>,
    ): List<UiNode> {
        val center = viewportCenter(snapshot)
        return nodes.sortedWith(
            compareByDescending<UiNode> { it.visible }
                .thenBy { centerDistance(it, center) }
                // total-order tiebreak
                .thenBy { it.index },
        )
    }

    private class Scored(
        val node: UiNode,
        val strength: Double,
        val score: Double,
        val effVisible: Boolean,
        val dist: Double,
    )

    /**
     * Resolve the element a hit should report. Returns [node] when it is itself a
     * highlight control; otherwise walks up its bounded ancestors within
     * [promoteMaxDepth] hops, returning the first highlight control met, or else the
     * outermost ancestor that has a container role or is clearly larger than the leaf.
     * Returns [node] unchanged when no ancestor qualifies.
     */
    private fun promote(
        snapshot: UiSnapshot,
        node: UiNode,
    ): UiNode {
        // A highlight control is itself the tap target; do not climb past it.
        if (isHighlightControl(node)) return node
        /**
         * When the leaf has no positive area the size test never passes, so only container roles
         * or highlight controls can promote it.
         */
        val leafArea = areaOf(node.bounds)
        var chosen = node
        /**
         * The walk does not stop at the first qualifying parent. Later qualifiers overwrite
         * chosen, so the outermost one within the hop limit wins.
         */
        for (parent in boundedAncestors(snapshot, node, promoteMaxDepth, true)) {
            if (isHighlightControl(parent)) return parent
            val pArea = areaOf(parent.bounds)
            // A parent qualifies when it has a container role or is at least 1.3x the
            // leaf's area.
            val bigger = leafArea > 0 && pArea >= leafArea * 1.3
            // BUTTON counts as a container, so a text leaf inside a button reports the button.
            val containerRole = parent.role == NodeRole.CARD || parent.role == NodeRole.BUTTON || parent.role == NodeRole.ROW
            if (containerRole || bigger) chosen = parent
        }
        return chosen
    }

    /**
     * Ancestor walk for the stableId layer: returns the nearest ancestor within
     * [promoteMaxDepth] hops that is tappable and matches [kind], or null when there
     * is none.
     */
    private fun promoteToTappable(
        snapshot: UiSnapshot,
        node: UiNode,
        kind: KindSpec?,
    ): UiNode? {
        // Unlike promote(), this returns the nearest qualifying ancestor and does not require a
        // larger area.
        for (anc in boundedAncestors(snapshot, node, promoteMaxDepth, false)) {
            if (anc.tappable && kindOk(anc, kind)) return anc
        }
        return null
    }

    /**
     * Non-text layers never report ambiguity, so the flag is always false and the ratio is always
     * 0.
     */
    private fun result(
        node: UiNode,
        source: MatchSource,
        score: Double,
        candidates: List<UiNode>,
    ) = FindResult(node, source, score, false, 0.0, candidates)

    /**
     * All three checks apply in every layer, including to promoted stableId ancestors.
     */
    private fun isCandidate(
        scope: UiNode?,
        snapshot: UiSnapshot,
        target: FindTarget,
        n: UiNode,
    ): Boolean = (scope == null || isWithin(snapshot, n, scope)) && kindOk(n, target.kind) && notForbidden(n, target.forbidText)
}
