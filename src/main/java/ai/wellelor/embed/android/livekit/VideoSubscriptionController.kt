package ai.wellelor.embed.android.livekit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Controls the **downlink** subscription state of agent→device video.
 *
 * [setDesired] walks the caller-supplied publications and calls
 * [VideoPublicationHandle.setSubscribed] on every one whose state differs from
 * the desired state; [isVideoWantedFlow] mirrors the desired state.
 *
 * Video is wanted **by default**.
 */
class VideoSubscriptionController(
    private val publications: () -> List<VideoPublicationHandle>,
    /** Fired when the desired state flips video **off**. */
    private val onVideoDropped: () -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    /** Whether the agent's video should be ingested. Default on. */
    @Volatile private var desired: Boolean = true

    /** Set while the avatar is full screen: video stays wanted whatever [setDesired] asked. */
    @Volatile private var fullScreenLatch: Boolean = false

    private val _isVideoWantedFlow = MutableStateFlow(true)

    /**
     * Observable mirror of [isVideoWanted]: `true` = downlink video wanted,
     * `false` = gated off.
     */
    val isVideoWantedFlow: StateFlow<Boolean> = _isVideoWantedFlow.asStateFlow()

    /** True when the agent's video stream should be ingested. */
    fun isVideoWanted(): Boolean = desired || fullScreenLatch

    /**
     * Set the desired ingress state and apply it to every publication. Returns
     * how many publications changed subscription state. Only the `true→false`
     * edge fires [onVideoDropped].
     */
    fun setDesired(want: Boolean, reason: String): Int {
        // Captured before the overwrite so that only the true→false edge fires onVideoDropped.
        // Repeated false→false calls do not fire it.
        val wasDesired = isVideoWanted()
        desired = want
        return publish(wasDesired, reason)
    }

    /** The avatar went full screen: hold video on until [releaseAvatarFullScreenLatch]. */
    fun noteAvatarFullScreenForced() {
        val was = isVideoWanted()
        fullScreenLatch = true
        publish(was, "avatar full-screen")
    }

    /** The avatar left full screen: the state asked through [setDesired] applies again. */
    fun releaseAvatarFullScreenLatch() {
        val was = isVideoWanted()
        fullScreenLatch = false
        publish(was, "avatar full-screen released")
    }

    private fun publish(wasDesired: Boolean, reason: String): Int {
        val want = isVideoWanted()
        // Always publish so the StateFlow mirrors isVideoWanted exactly.
        _isVideoWantedFlow.value = want
        // Fires before apply, while publications are still subscribed.
        if (wasDesired && !want) onVideoDropped()
        return apply(reason)
    }

    /**
     * Re-apply the current desired state to whatever publications exist now.
     * Idempotent: a publication already in the desired state is a no-op.
     */
    fun reassert(reason: String): Int = apply(reason)

    /** Re-arm to the default (video wanted). */
    fun reset() {
        // Only the flag and flow are re-armed. No publication is touched and onVideoDropped is not
        // fired until the next setDesired or reassert.
        desired = true
        fullScreenLatch = false
        _isVideoWantedFlow.value = true
    }

    private fun apply(reason: String): Int {
        // Read once, so a concurrent setDesired cannot mix two states within one pass.
        val want = isVideoWanted()
        var changed = 0
        for (publication in publications()) {
            // Only mismatched publications are counted, so a second pass with nothing new returns
            // 0.
            if (publication.isDesired == want) continue
            publication.setSubscribed(want)
            changed++
        }
        // Log only when something actually changed.
        if (changed > 0) log("video subscription -> $want ($reason) — $changed publication(s)")
        return changed
    }
}
