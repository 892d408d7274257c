/*
 * Pairs each mission status with its wire string; toString and fromWire both use that string, and
 * fromWire returns null for null or unmatched input.
 */
package ai.wellelor.embed.core.intelligence.protocol

/** Mission status as sent on the wire. */
enum class MissionStatus(val wire: String) {
    STARTED("started"), STEP_STARTED("step_started"), STEP_COMPLETED("step_completed"),
    SUCCEEDED("succeeded"), FAILED("failed"), CANCELLED("cancelled");

    override fun toString(): String = wire

    companion object {
        fun fromWire(s: String?): MissionStatus? = entries.find { it.wire == s }
    }
}
