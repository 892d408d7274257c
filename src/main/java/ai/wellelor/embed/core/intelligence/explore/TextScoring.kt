package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.fuzzySimilarity
import kotlin.math.abs

/// Whole-word boundary check used as tier 3 of the text-scoring ladder.
/// We accept `hay == needle`, `hay.startsWith(needle + " ")`,
/// `hay.endsWith(" " + needle)`, or `" $needle "` anywhere inside.
fun wordBoundaryMatch(hay: String, needle: String): Boolean =
    hay == needle ||
        hay.startsWith("$needle ") ||
        hay.endsWith(" $needle") ||
        hay.contains(" $needle ")

/**
 * Score a single [UiNode] against a needle (on already-normalized
 * text). Returns a [TextMatch] with:
 *
 *  * `strength` — `2.0` for any tier-1..4 (exact / startsWith /
 *    whole-word / substring) match, `[0.75, 1.0]` for a tier-5 fuzzy
 *    match.
 *  * `score`    — higher is better, breaks ties within a strength
 *    bucket (closer lengths beat farther). Exact = 100, prefix = 60,
 *    whole-word = 40, substring = 15, fuzzy = 8 + 6*(sim_snapped).
 *
 * Returns null for empty text or when no tier matches.
 */
fun scoreText(needle: String, node: UiNode, targetRole: NodeRole? = null): TextMatch? {
    val hay = node.normalizedText
    // An empty needle would be contained in every text, so it is rejected.
    if (hay.isEmpty() || needle.isEmpty()) return null
    val strength: Double
    val base: Double
    // Tiers are tried in order and the first hit wins, so a prefix match never reaches the
    // whole-word tier.
    when {
        hay == needle -> { strength = 2.0; base = 100.0 }
        hay.startsWith(needle) -> { strength = 2.0; base = 60.0 }
        wordBoundaryMatch(hay, needle) -> { strength = 2.0; base = 40.0 }
        hay.contains(needle) -> { strength = 2.0; base = 15.0 }
        else -> {
            val sim = fuzzySimilarity(needle, hay)
            if (sim < 0.75) return null
            // For example, sim 0.875 gives base 8 + 0.5 × 6 = 11; the 0.75 floor keeps the base
            // within 8–14.
            strength = sim
            // Snap into a narrow base range so ordering by base still
            // dominates inside the fuzzy bucket.
            base = 8.0 + ((sim - 0.75) / 0.25) * 6.0
        }
    }
    var score = base
    // Length bonus: a 12-char hay and a 5-char needle give 40 − 7 = 33; a difference of 40 or more
    // adds nothing.
    score += maxOf(0.0, 40.0 - abs(hay.length - needle.length).toDouble())
    if (node.tappable) score += 25.0
    if (targetRole != null && node.role == targetRole) score += 20.0
    if (node.selected) score += 5.0
    return TextMatch(strength = strength, score = score)
}
