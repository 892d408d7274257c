/*
 * Groups seven sub-configurations into one immutable value, and as a data class it compares by
 * content and lets a caller swap one section with copy.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedUIActionConfig(
    val highlight: ResolvedHighlightConfig,
    val treePush: ResolvedTreePushConfig,
    val triggers: ResolvedTriggersConfig,
    val serializer: ResolvedSerializerConfig,
    val actions: ResolvedActionsConfig,
    val dataChannel: ResolvedDataChannelConfig,
    val uiActionEffect: ResolvedUIActionEffectConfig,
)
