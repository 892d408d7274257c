package ai.wellelor.embed.core.chat

/**
 * Outcome of sending a text message.
 */
sealed class TextSendResult {
    /** Delivered on a live channel under [messageId]. */
    data class Sent(val messageId: String) : TextSendResult()

    /** No live channel, so it was queued under [messageId]. */
    data class Queued(val messageId: String) : TextSendResult()

    /** The send was rejected; [error] carries detail when relevant. */
    data class Failed(
        val reason: TextSendFailure,
        val error: String? = null,
    ) : TextSendResult()

    /**
     * Queued also counts as success, so callers that need actual delivery must check for Sent.
     */
    val isSuccess: Boolean get() = this !is Failed
}
