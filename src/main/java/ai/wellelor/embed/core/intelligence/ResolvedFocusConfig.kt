/*
 * Holds the focus action's scroll alignment as one immutable string value.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedFocusConfig(
    val scrollAlignment: String,
)
