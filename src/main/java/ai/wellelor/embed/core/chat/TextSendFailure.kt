package ai.wellelor.embed.core.chat

/** Why a text send failed. */
enum class TextSendFailure {
    /** The input was empty or whitespace-only; nothing to send. */
    EMPTY,

    /** No live, open channel. */
    NOT_CONNECTED,

    /** The pending buffer is at capacity. */
    QUEUE_FULL,

    /** A data-channel send was attempted but the transport raised. */
    TRANSPORT_ERROR,
}
