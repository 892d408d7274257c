package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.protocol.MissionMessage

/**
 * What a mission-serving agent needs from the mission runtime: run a mission, or cancel one.
 * Abstracted so the agent can be driven in isolation without constructing the whole mission machinery.
 */
public interface MissionSink {
  /**
   * Unlike MissionRunner.run, this returns no Job, so a caller cannot await the run.
   */
  public fun run(mission: MissionMessage)
  public fun cancel(missionId: String)
}
