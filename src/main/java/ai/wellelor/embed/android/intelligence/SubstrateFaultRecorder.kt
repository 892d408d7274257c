package ai.wellelor.embed.android.intelligence

/**
 * Process-wide, in-memory recorder for substrate faults.
 *
 * **Deduped by [SubstrateFault.summary]** — each distinct summary is stored once
 * with an increasing [FaultRecord.count]; only the first occurrence's
 * [FaultRecord.fault] instance is kept.
 *
 * **Capacity guard.** [record] refuses to admit a *new* distinct summary once
 * [MAX_DISTINCT_FAULTS] is reached, while still letting already-known summaries
 * increment their existing [FaultRecord.count]. Saturation is silent.
 *
 * Thread-safe: all entry points are synchronized on the singleton; the collection
 * is a single `LinkedHashMap` so iteration order is first-seen insertion order.
 */
internal object SubstrateFaultRecorder {
  /** One distinct fault — the first occurrence's [fault] plus how often it recurred. */
  data class FaultRecord(
    val fault: SubstrateFault,
    var count: Int,
  )

  /**
   * With 16 distinct summaries stored, a seventeenth is dropped. Already-known summaries keep
   * counting.
   */
  private const val MAX_DISTINCT_FAULTS = 16

  /** Keyed by [SubstrateFault.summary]; insertion-ordered. */
  private val faults = LinkedHashMap<String, FaultRecord>()

  /** Record a fault. A recurrence bumps [FaultRecord.count] (keeping the first instance's [SubstrateFault]). */
  @Synchronized
  public fun record(fault: SubstrateFault) {
    // Keyed on the summary text, not the fault instance. Two different faults with equal summaries
    // share one record.
    val key = fault.summary
    val existing = faults[key]
    if (existing != null) {
      // Mutated only under the lock. Snapshot hands out copies, so callers see a frozen count.
      existing.count += 1
      return
    }
    if (faults.size >= MAX_DISTINCT_FAULTS) return // silent: bound reached, don't grow unbounded.
    faults[key] = FaultRecord(fault, 1)
  }

  /** A snapshot — one copied [FaultRecord] per distinct summary, in first-seen order. */
  @Synchronized
  public fun snapshot(): List<FaultRecord> = faults.values.map { it.copy() }

  /** Drops all recorded faults. */
  @Synchronized
  public fun clear() {
    // Frees the capacity, so new distinct summaries are admitted again.
    faults.clear()
  }
}
