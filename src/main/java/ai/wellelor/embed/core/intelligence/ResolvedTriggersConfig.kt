/*
 * Four boolean switches, one for each trigger event the field names give.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedTriggersConfig(
    val onAgentConnect: Boolean,
    val onRouteChange: Boolean,
    val onScrollSettle: Boolean,
    val afterAction: Boolean,
)
