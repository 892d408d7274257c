package ai.wellelor.embed.core.intelligence.protocol

import ai.wellelor.embed.core.foundation.currentTimestamp

/** Timestamps taken from the device clock. */
object SystemWireClock : WireClock {
    /**
     * Frame timestamps take whatever format currentTimestamp produces.
     */
    override fun nowIso(): String = currentTimestamp()
}
