package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * One keyframe on a single animatable channel.
 *
 * @property at This keyframe's 0..1 scrub position on the shared animation timeline.
 * @property value This channel's value at that position.
 */
@EmbedInternalApi
data class Keyframe(val at: Float, val value: Float)
