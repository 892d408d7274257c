/*
 * Holds the fill action's scroll alignment as one immutable string value.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedFillConfig(
    val scrollAlignment: String,
)
