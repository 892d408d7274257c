package ai.wellelor.embed.core.intelligence.runtime

/**
 * Overrun sentinel for a synchronous host callback.
 *
 * Kotlin cannot preempt a running native function, and a blocked native call cannot observe the
 * run's [Canceller]. What this does instead is measure how long the call took and, when it went
 * past [limitMs], record an overrun that can be read once the call returns.
 */
public class NativeCallWatch(
  private val now: () -> Long,
  private val limitMs: Long,
) {
  /**
   * Holds only the latest overrun; a later overrun replaces an unread one, and a fast call leaves
   * it untouched.
   */
  private var overrunMs: Long? = null

  /** Runs [block], returning its value; notes the duration when it exceeded the limit. */
  public fun <T> measure(block: () -> T): T {
    val start = now()
    try {
      return block()
    } finally {
      // This runs in finally, so a block that throws still records its overrun. With limitMs 500,
      // an elapsed 500 is no overrun; 501 is recorded.
      val elapsed = now() - start
      if (elapsed > limitMs) overrunMs = elapsed
    }
  }

  /**
   * The last recorded overrun duration, if any — cleared on read so it can be polled after each
   * step without double-reporting.
   */
  public fun consumeOverrun(): Long? = overrunMs.also { overrunMs = null }
}
