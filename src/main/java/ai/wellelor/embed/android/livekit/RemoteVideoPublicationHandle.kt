/*
 * Adapts a remote track publication to VideoPublicationHandle by delegating each member directly
 * to the wrapped publication.
 */
package ai.wellelor.embed.android.livekit

import io.livekit.android.room.track.RemoteTrackPublication

/** Wraps a LiveKit [RemoteTrackPublication] as a [VideoPublicationHandle]. */
internal class RemoteVideoPublicationHandle(
    private val pub: RemoteTrackPublication,
) : VideoPublicationHandle {
    override val sid: String get() = pub.sid
    /**
     * Reflects the publication's current subscribed flag.
     */
    override val isDesired: Boolean get() = pub.subscribed
    override fun setSubscribed(subscribed: Boolean) { pub.setSubscribed(subscribed) }
}
