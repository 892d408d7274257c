/*
 * Holds the navigate action's scroll alignment as one immutable string value.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedNavigateConfig(
    val scrollAlignment: String,
)
