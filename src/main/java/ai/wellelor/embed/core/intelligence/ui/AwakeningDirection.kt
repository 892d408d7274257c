package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Direction in which the controller's awakening animation runs.
 */
@EmbedInternalApi
public enum class AwakeningDirection { FORWARD, REVERSE }
