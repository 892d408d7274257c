package ai.wellelor.embed.core.intelligence

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.protocol.MissionStatus
import ai.wellelor.embed.core.intelligence.protocol.MissionWire
import ai.wellelor.embed.core.intelligence.runtime.MissionSink
import ai.wellelor.embed.core.intelligence.runtime.PayloadDisposition
import ai.wellelor.embed.core.intelligence.runtime.VoiceLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Wires [VoiceLoop] onto a text [transport]: outgoing envelopes are encoded
 * as JSON strings and handed to [transport].
 *
 * Step execution goes through [DelegatingMissionSink]. It starts out
 * delegating to [StubMissionRunner], which acks missions and reports
 * progress but never touches the screen; a real runtime is installed by
 * assigning [DelegatingMissionSink.delegate].
 */
@EmbedInternalApi
class MissionRuntimeBridge(
    private val scope: CoroutineScope,
    onUiTreeRequest: (screen: String?) -> Unit = {},
    private val transport: (String) -> Unit,
) {
    private val json = Json

    /**
     * A [MissionSink] that forwards to a swappable [delegate], so the target
     * can be replaced without reconstructing the loop or bridge.
     */
    class DelegatingMissionSink(delegate: MissionSink) : MissionSink {
        /**
         * Volatile so a delegate assigned on one thread is seen by run and cancel on another.
         */
        @Volatile
        var delegate: MissionSink = delegate
        override fun run(mission: MissionMessage) = delegate.run(mission)
        override fun cancel(missionId: String) = delegate.cancel(missionId)
    }

    /** Acks missions and reports step progress without running any UI action. */
    private inner class StubMissionRunner : MissionSink {
        override fun run(mission: MissionMessage) {
            EmbedLogger.warn(
                "Mission",
                "STUB runner acking id=${mission.missionId} (${mission.steps.size} step(s)) — real runtime not attached, NO UI action will run",
            )
            // Marked active before the coroutine launches, so the id is already in activeMissions
            // when run returns.
            loop.missionStarted(mission.missionId)
            scope.launch {
                try {
                    loop.emit(MissionWire.status(mission.missionId, MissionStatus.STARTED, stepIndex = 0, goal = mission.goal))
                    // Two steps emit STARTED, STEP_STARTED 0, STEP_COMPLETED 0, STEP_STARTED 1,
                    // STEP_COMPLETED 1, SUCCEEDED; zero steps go straight to SUCCEEDED.
                    mission.steps.forEachIndexed { i, _ ->
                        loop.emit(MissionWire.status(mission.missionId, MissionStatus.STEP_STARTED, stepIndex = i))
                        loop.emit(MissionWire.status(mission.missionId, MissionStatus.STEP_COMPLETED, stepIndex = i))
                    }
                    loop.emit(MissionWire.status(mission.missionId, MissionStatus.SUCCEEDED))
                } finally {
                    // Runs even if an emit throws or the scope is cancelled, so the id is always
                    // cleared.
                    loop.missionFinished(mission.missionId)
                }
            }
        }

        override fun cancel(missionId: String) {
            // Only reports CANCELLED; clearing the id is left to run's finally.
            scope.launch { loop.emit(MissionWire.status(missionId, MissionStatus.CANCELLED)) }
        }
    }

    // Declared before loop, which takes it at construction; the stub only reads loop when a
    // mission arrives.
    internal val sinkDelegate = DelegatingMissionSink(StubMissionRunner())

    internal val loop =
        VoiceLoop(
            scope = scope,
            sink = sinkDelegate,
            onUiTreeRequest = onUiTreeRequest,
            transport = { env -> transport(json.encodeToString(JsonObject.serializer(), env)) },
        )

    /** Routes an inbound payload to the loop; returns true if the loop consumed it. */
    fun handlePayload(bytes: ByteArray): Boolean =
        loop.handlePayload(bytes) == PayloadDisposition.CONSUMED

    val activeMissions: StateFlow<Set<String>>
        get() = loop.activeMissions

    val missionPulse: SharedFlow<String>
        get() = loop.missionPulse

    /** Starts the loop's pump. */
    fun start() = loop.startPump()

    fun stop() = loop.stopPump()
}
