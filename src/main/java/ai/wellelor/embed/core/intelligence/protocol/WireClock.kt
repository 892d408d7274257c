package ai.wellelor.embed.core.intelligence.protocol

/**
 * Source of the `timestamp` every device-originated wire frame carries.
 * Production uses the device clock via [SystemWireClock].
 */
interface WireClock {
    /**
     * Each builder calls this once per frame, so a clock returning a fixed string makes frames
     * deterministic.
     */
    fun nowIso(): String
}
