package ai.wellelor.embed.core.chat

/** A queued outbound text message awaiting a live, open data channel. */
data class PendingText(
    /** Client message id. */
    val id: String,
    /** The message text. */
    val text: String,
)
