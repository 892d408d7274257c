package ai.wellelor.embed.android.livekit

/**
 * SDK-agnostic handle onto a single **downlink remote video publication**, so
 * the subscription logic in [VideoSubscriptionController] stays pure Kotlin.
 */
interface VideoPublicationHandle {
    /** Publication sid. */
    val sid: String

    /** Current subscription state, compared against the controller's desired state. */
    val isDesired: Boolean

    /** Request (or drop) subscription to this publication. */
    fun setSubscribed(subscribed: Boolean)
}
