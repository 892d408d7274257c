/*
 * Holds the scroll-to action's scroll alignment as one immutable string value.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedScrollToConfig(
    val scrollAlignment: String,
)
