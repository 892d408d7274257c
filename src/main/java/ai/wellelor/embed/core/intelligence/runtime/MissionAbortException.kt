package ai.wellelor.embed.core.intelligence.runtime

/** Non-[CancellationException] that aborts a mission with a closed-vocabulary reason string. */
internal class MissionAbortException(reason: String) : Exception(reason)
