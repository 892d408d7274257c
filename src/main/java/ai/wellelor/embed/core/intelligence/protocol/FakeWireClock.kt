package ai.wellelor.embed.core.intelligence.protocol

/**
 * A [WireClock] that returns a frozen, settable timestamp — for deterministic
 * tests. Defaults to a fixed ISO timestamp; override via the constructor or [set].
 */
public class FakeWireClock(
    private var now: String = "2026-01-01T00:00:00.000Z",
) : WireClock {
    /**
     * Every call returns the same value until set is called, so time never advances on its own.
     */
    override fun nowIso(): String = now

    /** Advances the frozen clock to [iso]. */
    public fun set(iso: String) {
        now = iso
    }
}
