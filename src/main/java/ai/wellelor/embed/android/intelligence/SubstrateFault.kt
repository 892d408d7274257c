package ai.wellelor.embed.android.intelligence

/**
 * A typed cause explaining why a substrate-touching action couldn't reach the
 * host's UI tree. Each variant provides a human-readable [summary].
 */
public sealed class SubstrateFault {
  /** Human-readable summary of the fault. */
  public abstract val summary: String

  /** The host view's root is not a Compose view root. */
  public data class NotComposeHost(public val viewClass: String) : SubstrateFault() {
    /**
     * The summary is the recorder's dedup key, so each distinct viewClass becomes its own record.
     */
    override val summary: String get() = "host is not a Compose view root (was $viewClass)"
  }

  /** The semantics owner could not be reached on the host view. */
  public data class SemanticsOwnerUnreachable(
    public val viewClass: String,
    public val reason: String,
  ) : SubstrateFault() {
    override val summary: String
      get() = "semanticsOwner unreachable on $viewClass ($reason)"
  }

  /** The semantics tree is reachable but empty. */
  public data object EmptySemanticsTree : SubstrateFault() {
    /**
     * The summary is fixed, so every empty-tree fault collapses into one counted record.
     */
    override val summary: String get() = "semantics tree reachable but empty"
  }

  /** A typed accessor against the Compose substrate threw. */
  public data class TypedAccessFailed(
    public val operation: String,
    public val exceptionClass: String,
    public val reason: String,
  ) : SubstrateFault() {
    /**
     * All three fields feed the summary, so faults that differ only in reason are stored as
     * separate entries.
     */
    override val summary: String
      get() = "$operation failed: $exceptionClass ($reason)"
  }
}
