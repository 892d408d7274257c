package ai.wellelor.embed.core.chat

/** LiveKit text-chat data-channel topic. */
const val CHAT_TEXT_TOPIC: String = "lk.chat"

/** Default cap on pending outbound text items. */
const val DEFAULT_OUTBOUND_TEXT_CAPACITY: Int = 20

/** Trims [raw] and returns null when nothing sendable remains. */
fun sanitizeChatText(raw: String): String? {
    // The trimmed text is returned, so leading and trailing whitespace is never sent.
    return raw.trim().ifEmpty { null }
}
