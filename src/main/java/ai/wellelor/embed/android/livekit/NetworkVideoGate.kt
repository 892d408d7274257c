package ai.wellelor.embed.android.livekit

/**
 * Sampling period (ms) of the network video gate — the default tick spacing of
 * [NetworkVideoGateDriver.tick].
 */
const val VIDEO_GATE_TICK_MS = 1_000L
