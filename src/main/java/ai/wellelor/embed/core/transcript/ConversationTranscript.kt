/*
 * Keeps conversation lines in insertion order keyed by segment id; a repeated segment rewrites its
 * line in place.
 */
package ai.wellelor.embed.core.transcript

/** Ordered conversation lines, updated by segment id. */
internal class ConversationTranscript {
  private val byId = linkedMapOf<String, TranscriptLine>()

  val lines: List<TranscriptLine>
    get() = byId.values.filter { it.text.isNotBlank() }

  val isEmpty: Boolean
    get() = lines.isEmpty()

  val latest: TranscriptLine?
    get() = lines.lastOrNull()

  fun applySegment(id: String, text: String, isUser: Boolean, isFinal: Boolean) {
    // Existing lines keep their isUser flag.
    byId[id]?.let {
      it.text = text
      it.isFinal = isFinal
    } ?: run {
      byId[id] = TranscriptLine(id, text, isUser, isFinal)
    }
  }

  fun addLocal(id: String, text: String) {
    byId[id] = TranscriptLine(id, text, isUser = true, isFinal = true)
  }

  fun clear() {
    byId.clear()
  }
}
