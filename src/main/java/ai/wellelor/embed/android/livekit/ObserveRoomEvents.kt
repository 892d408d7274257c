/*
 * Runs as an extension on LiveKitService that collects a Room's event stream and turns each event
 * into updates of the service's observable state. Connection events rewrite _state. Track and
 * participant events keep _avatarVideoTrack in line with whether video is wanted, and prompt the
 * video subscription controller to reassert. Speaker changes drive _isSpeaking and the UI-tree
 * trigger, transcription segments feed the conversation model behind the caption flows, and
 * data-channel payloads go to decodeDataChannelMessage. The call does not return while the flow is
 * being collected, so it needs its own coroutine.
 */
package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.android.logging.EmbedLog
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack

@OptIn(io.livekit.android.annotations.Beta::class)
internal suspend fun LiveKitService.observeRoomEvents(room: Room) {
    // Events are handled one at a time in emission order, so each _state copy starts from the
    // value the previous event wrote.
    room.events.collect { event ->
        when (event) {
            is RoomEvent.Disconnected -> {
                handleDisconnect(event.reason)
            }

            is RoomEvent.Reconnecting -> {
                // Only isConnecting changes here, and isConnected keeps whatever value it already
                // had while the reconnect runs.
                _state.value = _state.value.copy(isConnecting = true)
            }

            is RoomEvent.Reconnected -> {
                _state.value = _state.value.copy(isConnected = true, isConnecting = false)
                // Restart the video-publication gate ticker.
                startVideoGateTicker()
                // Re-publish the session-start media state.
                publishInitialMediaState("reconnected")
                // A successful reconnect resets the reconnect attempt count.
                connectionAttempts = 0
                // Send chat text queued while disconnected.
                flushPendingChatText()
                // Push the agent's paused flag again if we're still paused.
                reassertAgentPaused()
            }

            is RoomEvent.ParticipantConnected -> {
                // tryEmit does not suspend; this path emits false, whereas the end-of-user-speech
                // path below emits true.
                _uiTreeTrigger.tryEmit(false)
                EmbedLog.liveKit(
                    "participant JOINED identity='${event.participant.identity ?: "null"}' " +
                        "tracks=${event.participant.trackPublications.size}",
                )
                // The controller is reasserted after every join, publish and subscribe, each time
                // with its own reason string.
                videoSubscription.reassert("participant joined")
            }
            is RoomEvent.TrackPublished -> {
                EmbedLog.liveKit(
                    "track PUBLISHED kind=${event.publication.kind} " +
                        "source=${event.publication.source} sid=${event.publication.sid} " +
                        "by='${event.participant.identity ?: "null"}'",
                )
                videoSubscription.reassert("track published")
            }
            is RoomEvent.TrackSubscribed -> {
                _uiTreeTrigger.tryEmit(false)
                EmbedLog.liveKit(
                    "track SUBSCRIBED kind=${event.publication.kind} " +
                        "source=${event.publication.source} sid=${event.track.sid} " +
                        "by='${event.participant.identity ?: "null"}'",
                )
                val track = event.track
                // Non-video tracks get only the UI-tree emit and the log line; only video tracks
                // are considered for the avatar slot.
                if (track is VideoTrack) {
                    // Keep the avatar video track only while video is wanted.
                    if (videoSubscription.isVideoWanted()) {
                        EmbedLog.liveKit(
                            "avatar video track subscribed (sid=${track.sid})",
                        )
                        _avatarVideoTrack.value = track
                    } else {
                        // An unwanted track is not stored, and the reassert after this branch
                        // still runs for it.
                        EmbedLog.liveKit(
                            "avatar video track arrived unwanted — dropping and unsubscribing",
                        )
                    }
                }
                videoSubscription.reassert("track subscribed")
            }

            is RoomEvent.TrackUnsubscribed -> {
                // Comparing with the stored track means unsubscribing any other track leaves the
                // avatar untouched.
                if (event.track == _avatarVideoTrack.value) {
                    EmbedLog.liveKit(
                        "avatar video track unsubscribed — clearing",
                    )
                    _avatarVideoTrack.value = null
                }
            }

            is RoomEvent.ActiveSpeakersChanged -> {
                // True when any participant other than the local one is speaking; for example,
                // speakers [local speaking, agent silent] gives false.
                val isAgentOrOther =
                    event.speakers.any { it.isSpeaking && it != room.localParticipant }
                _isSpeaking.value = isAgentOrOther
                // Detect the user-speech → user-silence transition and
                // refresh the UI tree when the user finishes speaking.
                val localSpeaking = event.speakers.any {
                    it == room.localParticipant && it.isSpeaking
                }
                // Edge detection across events: a previous value of true and a current value of
                // false gives true, while false then false gives false.
                val localFinishedSpeaking = lastLocalSpeaking && !localSpeaking
                lastLocalSpeaking = localSpeaking
                if (localFinishedSpeaking) {
                    EmbedLog.liveKit(
                        "🎙️→💬 user finished speaking — refreshing UI tree",
                    )
                    _uiTreeTrigger.tryEmit(true)
                }
            }

            is RoomEvent.TranscriptionReceived -> {
                // Empty batches are skipped, so the caption flows are not rewritten for them.
                if (event.transcriptionSegments.isNotEmpty()) {
                    // The speaker side is decided once per event, so every segment in a batch
                    // shares the same fromUser flag.
                    val fromUser = event.participant is LocalParticipant
                    for (seg in event.transcriptionSegments) {
                        conversation.applySegment(seg.id, seg.text, fromUser, seg.`final`)
                    }
                    // Both caption flows are rebuilt only after the whole batch is applied, and
                    // latest yields null when the conversation has no line.
                    _latestCaption.value = conversation.latest?.let {
                        LiveKitService.CaptionLine(it.id, it.text, it.isUser, it.isFinal)
                    }
                    _transcriptLines.value = conversation.lines.map {
                        LiveKitService.CaptionLine(it.id, it.text, it.isUser, it.isFinal)
                    }
                }
            }

            is RoomEvent.ParticipantDisconnected -> {
                // The agent left: its avatar video track is dead, so clear it.
                if (event.participant.kind == Participant.Kind.AGENT &&
                    _avatarVideoTrack.value != null
                ) {
                    // Only the participant's kind is checked, so any AGENT leaving clears the
                    // stored track.
                    EmbedLog.liveKit(
                        "AGENT participant disconnected — clearing avatar video track",
                    )
                    _avatarVideoTrack.value = null
                }
            }

            is RoomEvent.ConnectionQualityChanged -> {
                // Quality reports for remote participants are ignored, and the enum name is
                // uppercased before it is stored.
                if (event.participant.sid == room.localParticipant.sid) {
                    _state.value = _state.value.copy(
                        connectionQuality = event.quality.name.uppercase(),
                    )
                }
            }

            // Inbound data-channel messages.
            is RoomEvent.DataReceived -> {
                decodeDataChannelMessage(event.data)
            }

            else -> { /* ignore */ }
        }
    }
}
