/*
 * Translates each LiveKit room event into updates on the owning LiveKitService: it writes the
 * service's state, speaking, avatar-track, caption and transcript holders directly, and hands
 * reconnect recovery, video-subscription upkeep, disconnect handling and data decoding to service
 * methods. The collector holds no state of its own; the previous local-speaking flag and the
 * connection-attempt counter live on the service, so both read and write them. Events reach emit
 * one at a time, so each branch sees the result of the one before. Event types that match no
 * branch fall through to Unit and are ignored.
 */
package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.android.logging.EmbedLog
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.types.TranscriptionSegment
import kotlinx.coroutines.flow.FlowCollector

/**
 * With a null room, localParticipant resolves to null, so every active speaker is treated as
 * remote and none as local.
 */
internal class ObserveRoomEventsCollector(
    private val service: LiveKitService,
    private val room: Room?,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.Disconnected -> service.handleDisconnect(value.reason)
            is RoomEvent.Reconnecting -> {
                // Surface the reconnecting state so the UI can react.
                service._state.value =
                    service._state.value.copy(isConnecting = true)
            }
            is RoomEvent.Reconnected -> {
                // Clear the reconnecting flag and re-emit our state as if the
                // reconnect had just finished.
                service._state.value = service._state.value.copy(
                    isConnected = true,
                    isConnecting = false,
                )
                // State already reads connected before the ticker restarts, the media state is
                // republished tagged "reconnected" and the avatar visibility watch restarts.
                service.startVideoGateTicker()
                service.publishInitialMediaState("reconnected")
                service.startAvatarVisibilityWatch()
                // Reset the connection-attempt counter after a successful reconnect.
                service.connectionAttempts = 0
                // Pending chat text is flushed only after the counter reset, and the agent pause
                // is reasserted last.
                service.flushPendingChatText()
                service.reassertAgentPaused()
            }
            is RoomEvent.ParticipantConnected -> {
                // tryEmit never suspends and its Boolean result is ignored; false here marks a
                // refresh that is not the speaking-to-silent edge below.
                service._uiTreeTrigger.tryEmit(false)
                EmbedLog.liveKit("participant JOINED identity='${value.participant.identity}' tracks=${value.participant.trackPublications.size}")
                // Joins, publishes and subscribes all end in reassert with a reason label, so
                // video subscription is rechecked each time the room's tracks change.
                service.videoSubscription.reassert("participant joined")
            }
            is RoomEvent.TrackPublished -> {
                EmbedLog.liveKit("track PUBLISHED kind=${value.publication.kind} source=${value.publication.source} sid=${value.publication.sid} by='${value.participant.identity}'")
                service.videoSubscription.reassert("track published")
            }
            is RoomEvent.TrackSubscribed -> {
                service._uiTreeTrigger.tryEmit(false)
                EmbedLog.liveKit("track SUBSCRIBED kind=${value.publication.kind} source=${value.publication.source} sid=${value.track.sid} by='${value.participant.identity}'")
                // Only video tracks are considered; an audio subscription just triggers the UI
                // refresh and the reassert.
                val videoTrack = value.track as? VideoTrack
                if (videoTrack != null) {
                    // Co-pilot avatar video track: only expose it while video is wanted.
                    if (service.videoSubscription.isVideoWanted()) {
                        EmbedLog.liveKit("avatar video track subscribed (sid=${videoTrack.sid})")
                        service._avatarVideoTrack.value = videoTrack
                    } else {
                        EmbedLog.liveKit("avatar video track arrived unwanted — dropping and unsubscribing")
                    }
                }
                service.videoSubscription.reassert("track subscribed")
            }
            is RoomEvent.TrackUnsubscribed -> {
                // The check compares against the exposed track, so unsubscribing any other track
                // leaves the avatar in place.
                if (value.track == service._avatarVideoTrack.value) {
                    EmbedLog.liveKit("avatar video track unsubscribed — clearing")
                    service._avatarVideoTrack.value = null
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                val localParticipant = room?.localParticipant
                // True when any speaker other than the local participant is speaking: [agent
                // speaking, local speaking] gives true, while [local speaking] alone gives false.
                service._isSpeaking.value = value.speakers.any {
                    it.isSpeaking && it != localParticipant
                }
                // Refresh the UI tree every time the user finishes speaking.
                // Transitions only (speaking → silent edge).
                val localSpeakingNow = value.speakers.any {
                    it == localParticipant && it.isSpeaking
                }
                // Example: the previous event had local speaking (lastLocalSpeaking true) and this
                // one lists only the agent, so localSpeakingNow is false and true is emitted once.
                // The next event, with local still silent, goes false to false and emits nothing.
                if (service.lastLocalSpeaking && !localSpeakingNow) {
                    EmbedLog.liveKit("🎙️→💬 user finished speaking — refreshing UI tree")
                    // true = user just finished speaking
                    service._uiTreeTrigger.tryEmit(true)
                }
                // Stored after the edge check so that the next event compares against this one.
                service.lastLocalSpeaking = localSpeakingNow
            }
            is RoomEvent.TranscriptionReceived -> {
                if (value.transcriptionSegments.isNotEmpty()) {
                    // Every segment in one event goes to the same side: the user if the sender is
                    // the local participant, otherwise the remote side.
                    val isUser = value.participant is LocalParticipant
                    for (seg: TranscriptionSegment in value.transcriptionSegments) {
                        // Partial and final updates for the same segment id both pass through
                        // here; how they merge is left to conversation.
                        service.conversation.applySegment(
                            id = seg.id,
                            text = seg.text,
                            isUser = isUser,
                            isFinal = seg.final,
                        )
                    }
                    // Both caption outputs are rebuilt once per event, after all segments are
                    // applied; a null latest gives a null caption.
                    service._latestCaption.value = service.conversation.latest?.let {
                        LiveKitService.CaptionLine(it.id, it.text, it.isUser, it.isFinal)
                    }
                    service._transcriptLines.value = service.conversation.lines.map {
                        LiveKitService.CaptionLine(it.id, it.text, it.isUser, it.isFinal)
                    }
                }
            }
            is RoomEvent.ParticipantDisconnected -> {
                // Clear off the avatar-video track if that participant was an agent.
                if (value.participant.kind == Participant.Kind.AGENT
                    && service._avatarVideoTrack.value != null
                ) {
                    // Only agent departures clear the avatar, and only while a track is exposed; a
                    // non-agent leaving keeps it.
                    EmbedLog.liveKit("AGENT participant disconnected — clearing avatar video track")
                    service._avatarVideoTrack.value = null
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // Only the local participant's quality is stored, as the enum name in upper case.
                if (value.participant.sid == room?.localParticipant?.sid) {
                    service._state.value = service._state.value.copy(
                        connectionQuality = value.quality.name.uppercase(),
                    )
                }
            }
            is RoomEvent.DataReceived -> {
                service.decodeDataChannelMessage(value.data)
            }
            else -> Unit
        }
    }
}
