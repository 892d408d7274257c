package ai.wellelor.embed.core.intelligence.runtime

/** The active run — its id and its [Canceller]. */
public class RunHandle(
  public val missionId: String,
  public val canceller: Canceller,
  /** What kind of run this is; a highlight yields to an active mission run. */
  public val kind: RunKind,
)
