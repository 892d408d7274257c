/*
 * Gives each node of a flat list a readable, unique stable ID and a dotted path of sibling
 * indices. assignStableIds walks the list in order, takes a segment from segmentFor, borrows a
 * descendant label when only the role name is left, and suffixes duplicates.
 */
package ai.wellelor.embed.core.intelligence.tree

private const val MAX_SLUG_WORDS = 6
private val LABEL_STOPWORDS = setOf(
    "vs", "v", "x", "or", "and", "the", "a", "an", "of", "to", "in", "on", "at", "for", "with",
    "by",
)
private val NUMERIC = Regex("^\\d+$")
/**
 * Splitting on single spaces works because normaliseForMatch collapses separator runs and trims,
 * so "Sign In!" gives "sign_in".
 */
internal fun slugify(input: String?, maxWords: Int = MAX_SLUG_WORDS): String {
    val n = normaliseForMatch(input)
    if (n.isEmpty()) return ""
    return n.split(' ').take(maxWords).joinToString("_")
}
/**
 * The order is testID, then identifier, then the first four text words, then the role's wire name.
 */
internal fun segmentFor(node: NormalizedNode): String {
    slugify(node.testID).takeIf { it.isNotEmpty() }?.let { return it }
    slugify(node.identifier).takeIf { it.isNotEmpty() }?.let { return it }
    slugify(node.normalizedText, 4).takeIf { it.isNotEmpty() }?.let { return it }
    return node.role.wire
}
/**
 * Rejects all-digit slugs and single words under three letters or in the stopword set.
 */
internal fun isGoodLabel(slug: String): Boolean {
    if (slug.isEmpty() || NUMERIC.matches(slug)) return false
    val words = slug.split('_')
    if (words.size == 1) {
        val w = words[0]
        if (w.length < 3 || w in LABEL_STOPWORDS) return false
    }
    return true
}
// Picks a label from the node's descendants (depth-first, capped at 64 visits):
// a heading wins outright, otherwise a good label, then a non-numeric one, then any text.
internal fun borrowedLabel(nodes: List<NormalizedNode>, index: Int): String {
    val root = nodes.getOrNull(index) ?: return ""
    var firstText = ""
    var firstWord = ""
    var firstGood = ""
    val stack = ArrayDeque<Int>().apply {
        // Pushing in reverse makes the first child pop first, so visits run in pre-order.
        for (c in root.childIndices.asReversed()) addLast(c)
    }
    var guard = 0
    while (stack.isNotEmpty() && guard++ < 64) {
        val c = nodes.getOrNull(stack.removeLast()) ?: continue
        val s = slugify(c.normalizedText, 3)
        if (s.isNotEmpty()) {
            if (c.role == NodeRole.HEADING) return s
            if (firstText.isEmpty()) firstText = s
            if (firstWord.isEmpty() && !NUMERIC.matches(s)) firstWord = s
            if (firstGood.isEmpty() && isGoodLabel(s)) firstGood = s
        }
        for (k in c.childIndices.indices.reversed()) stack.addLast(c.childIndices[k])
    }
    return when {
        firstGood.isNotEmpty() -> firstGood
        firstWord.isNotEmpty() -> firstWord
        else -> firstText
    }
}
internal fun assignStableIds(nodes: List<NormalizedNode>): StableIdResult {
    val stableIds = MutableList(nodes.size) { "" }
    val paths = mutableMapOf<String, String>()
    val used = HashSet<String>()
    for (i in nodes.indices) {
        val node = nodes[i]
        // Parents must come before their children in the list, or the parent ID and path come back
        // empty.
        val parentId = if (node.parentIndex >= 0) stableIds[node.parentIndex] else ""
        val parentPath = if (node.parentIndex >= 0) (paths[parentId] ?: "") else ""
        var seg = segmentFor(node)
        // Only a bare role name with children borrows a label, so a wire name "list" could become
        // "list_settings".
        if (seg == node.role.wire && node.childIndices.isNotEmpty()) {
            val label = borrowedLabel(nodes, i)
            if (label.isNotEmpty()) seg = "${node.role.wire}_$label"
        }
        if (seg.isEmpty()) seg = "node"
        var candidate = seg
        // A taken ID gets the first free suffix, so repeated "button" segments give "button", then
        // "button_2", then "button_3".
        if (candidate in used) {
            var k = 2
            while ("${candidate}_$k" in used) k += 1
            candidate = "${candidate}_$k"
        }
        used.add(candidate)
        stableIds[i] = candidate
        // A root at sibling 0 gets "0", and its third child gets "0.2".
        paths[candidate] = if (parentPath.isNotEmpty()) "$parentPath.${node.siblingIndex}"
        else node.siblingIndex.toString()
    }
    return StableIdResult(stableIds, paths)
}
