/*
 * Holds the click action's resolved scroll alignment as a plain string.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedClickConfig(
    val scrollAlignment: String,
)
