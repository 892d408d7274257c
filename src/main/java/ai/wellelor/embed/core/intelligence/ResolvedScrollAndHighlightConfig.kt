/*
 * Pairs a scroll alignment string with a scroll-to-highlight delay in milliseconds.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedScrollAndHighlightConfig(
    val scrollAlignment: String,
    val scrollToHighlightDelayMs: Long
)
