/*
 * Reduces text to lowercase ASCII letters and digits separated by single spaces, and scores
 * matches on that form. normaliseForMatch applies nfd and strips combining marks U+0300–U+036F,
 * then replaces each non-alphanumeric run with one space; tokenize and fuzzySimilarity build on
 * it.
 */
package ai.wellelor.embed.core.intelligence.tree

private val COMBINING_MARKS = Regex("[\\u0300-\\u036F]")
private val NON_ALNUM = Regex("[^a-z0-9]+")
// Lowercases only ASCII letters, leaving every other character unchanged.
private fun asciiLower(s: String): String {
    val sb = StringBuilder(s.length)
    for (c in s) sb.append(if (c in 'A'..'Z') c + 32 else c)
    return sb.toString()
}
internal fun normaliseForMatch(input: String?): String {
    if (input == null) return ""
    var s = nfd(input)
    s = COMBINING_MARKS.replace(s, "")
    s = asciiLower(s)
    s = NON_ALNUM.replace(s, " ")
    return s.trim()
}
internal fun tokenize(input: String?): List<String> {
    val n = normaliseForMatch(input)
    if (n.isEmpty()) return emptyList()
    return n.split(' ').filter { it.isNotEmpty() }
}
/**
 * Each needle token must prefix-match some haystack token, in either direction, or the score is 0.
 * Only equal normalised strings score 1.0, and partial matches score 0.75 to 0.999, so "set"
 * against "settings" gives 0.75 + 0.249 × 3/8 ≈ 0.843.
 */
internal fun fuzzySimilarity(needle: String?, haystack: String?): Double {
    val n = normaliseForMatch(needle)
    val h = normaliseForMatch(haystack)
    if (n.isEmpty() || h.isEmpty()) return 0.0
    if (n == h) return 1.0
    val needleTokens = n.split(' ')
    val hayTokens = h.split(' ')
    if (needleTokens.isEmpty()) return 0.0
    var matched = 0
    for (nt in needleTokens) {
        if (hayTokens.any { ht -> ht.startsWith(nt) || nt.startsWith(ht) }) matched += 1
    }
    if (matched < needleTokens.size) return 0.0
    val lenRatio = minOf(n.length, h.length).toDouble() / maxOf(n.length, h.length)
    return 0.75 + 0.249 * lenRatio
}
internal fun truncate(text: String, max: Int): String =
    if (text.length > max) text.substring(0, max) else text
