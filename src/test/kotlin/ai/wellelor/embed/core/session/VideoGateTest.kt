/*
 * Checks the quality-name mapping and stepVideoGate, which is called with a gate, an optional
 * sample and a time value; the gates it returns are compared.
 */
package ai.wellelor.embed.core.session

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoGateTest {

    @Test
    fun `quality names map to samples and unknown carries no information`() {
        assertEquals(NetworkSpeed.GOOD, mapQuality("EXCELLENT"))
        assertEquals(NetworkSpeed.DEGRADED, mapQuality("LOST"))
        assertEquals(null, mapQuality("UNKNOWN"))
    }

    @Test
    fun `a degraded sample closes the gate and good samples reopen it after the promote time`() {
        val open = VideoGate(open = true)
        assertEquals(open, stepVideoGate(open, null, 5_000))
        assertEquals(open, stepVideoGate(open, NetworkSpeed.GOOD, 5_000))
        val closed = stepVideoGate(open, NetworkSpeed.DEGRADED, 1_000)
        assertEquals(false, closed.open)
        assertEquals(closed, stepVideoGate(closed, null, 60_000))
        // A GOOD sample at 6_000 leaves the gate closed, and a further 4_000 opens it. A DEGRADED
        // sample in between discards the earlier good time, so the gate stays closed after 6_000
        // more.
        val half = stepVideoGate(closed, NetworkSpeed.GOOD, 6_000)
        assertEquals(false, half.open)
        assertEquals(false, stepVideoGate(half, NetworkSpeed.DEGRADED, 1).let { stepVideoGate(it, NetworkSpeed.GOOD, 6_000) }.open)
        assertEquals(true, stepVideoGate(half, NetworkSpeed.GOOD, 4_000).open)
    }
}
