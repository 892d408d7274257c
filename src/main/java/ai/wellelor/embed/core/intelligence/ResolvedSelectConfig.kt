/*
 * Carries the select action's match strategy as a single string value.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedSelectConfig(
    val matchStrategy: String,
)
