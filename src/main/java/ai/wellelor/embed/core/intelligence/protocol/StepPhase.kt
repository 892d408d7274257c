package ai.wellelor.embed.core.intelligence.protocol

/**
 * The phase of an active step, as a pure wire type: `searching`,
 * `disambiguating`, `executing` or `verifying`.
 */
enum class StepPhase(val wire: String) {
    SEARCHING("searching"),
    DISAMBIGUATING("disambiguating"),
    EXECUTING("executing"),
    VERIFYING("verifying");

    /**
     * String templates and logging print the wire form, e.g. "verifying".
     */
    override fun toString(): String = wire

    /**
     * Matching is exact and case-sensitive: "Verifying" gives null.
     */
    companion object {
        /** The inverse of [wire], tolerant of an unknown/missing value (null). */
        fun fromWire(s: String?): StepPhase? = entries.firstOrNull { it.wire == s }
    }
}
