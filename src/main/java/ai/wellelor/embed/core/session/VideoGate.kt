package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** One link-quality sample, as the video gate sees it. */
@EmbedInternalApi
public enum class NetworkSpeed { GOOD, DEGRADED }

/**
 * Network gate for downlink video. [goodForMs] counts the good samples seen while closed.
 */
@EmbedInternalApi
public data class VideoGate(val open: Boolean, val goodForMs: Long = 0L)

/**
 * Maps a LiveKit connection-quality name. UNKNOWN, null and any other name give null (no
 * information).
 */
@EmbedInternalApi
public fun mapQuality(quality: String?): NetworkSpeed? = when (quality) {
    "EXCELLENT", "GOOD" -> NetworkSpeed.GOOD
    "POOR", "LOST" -> NetworkSpeed.DEGRADED
    else -> null
}

/**
 * A degraded sample closes the gate at once; a closed gate opens again after [promoteAfterMs] of
 * good samples in a row. A null sample keeps the state unchanged.
 */
@EmbedInternalApi
public fun stepVideoGate(
    prev: VideoGate,
    sample: NetworkSpeed?,
    elapsedMs: Long,
    promoteAfterMs: Long = 10_000L,
): VideoGate = when (sample) {
    null -> prev
    NetworkSpeed.DEGRADED -> VideoGate(open = false)
    NetworkSpeed.GOOD -> when {
        prev.open -> prev
        prev.goodForMs + elapsedMs >= promoteAfterMs -> VideoGate(open = true)
        else -> VideoGate(open = false, goodForMs = prev.goodForMs + elapsedMs)
    }
}
