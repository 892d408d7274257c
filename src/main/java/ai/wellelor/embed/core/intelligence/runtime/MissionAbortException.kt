package ai.wellelor.embed.core.intelligence.runtime

/** Non-[CancellationException] that aborts a mission with a closed-vocabulary reason string. */
class MissionAbortException(reason: String) : Exception(reason)
