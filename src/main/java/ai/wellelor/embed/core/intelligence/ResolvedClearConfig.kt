/*
 * Holds the clear action's resolved scroll alignment as a plain string.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedClearConfig(
    val scrollAlignment: String,
)
