/*
 * Decides whether a node's text matches a requested option label under one of three policies,
 * picked by wire name.
 */
package ai.wellelor.embed.core.intelligence.exec

import java.util.Locale

enum class SelectMatch(val wire: String) {
    EXACT("exact"), CASE_INSENSITIVE("caseInsensitive"), CASCADE("cascade");
    fun matches(actual: String?, expected: String): Boolean {
        if (actual.isNullOrEmpty()) return false
        val a = actual.trim(); val e = expected.trim()
        return when (this) {
            EXACT -> a == e
            CASE_INSENSITIVE -> a.lowercase(Locale.ROOT) == e.lowercase(Locale.ROOT)
            // A substring hit also counts, so the label "Red" matches "Dark red".
            CASCADE -> a.lowercase(Locale.ROOT).let { it == e.lowercase(Locale.ROOT) || it.contains(e.lowercase(Locale.ROOT)) }
        }
    }
    /**
     * Unknown or null names fall back to CASCADE.
     */
    companion object { fun fromWire(s: String?) = entries.firstOrNull { it.wire == s } ?: CASCADE }
}
