package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * How an animated channel behaves for a playback position outside its keyframe range.
 *
 * - [CLAMP] holds the first / last keyframe's value before / after the range.
 * - [EXTEND] continues the first / last keyframe segment's line beyond it.
 */
@EmbedInternalApi
enum class OutOfRange { CLAMP, EXTEND }
