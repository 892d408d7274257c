package ai.wellelor.embed.core.intelligence

import kotlinx.serialization.Serializable

// Groups the optional settings for UI actions: highlight, tree push, triggers, serializer,
// actions, data channel and UI action effect. Each one defaults to null when absent.
@Serializable
data class UIActionConfig(
    val highlight: HighlightConfig? = null,
    val treePush: TreePushConfig? = null,
    val triggers: TriggersConfig? = null,
    val serializer: SerializerConfig? = null,
    val actions: ActionsConfig? = null,
    val dataChannel: DataChannelConfig? = null,
    val uiActionEffect: UIActionEffectConfig? = null,
)
