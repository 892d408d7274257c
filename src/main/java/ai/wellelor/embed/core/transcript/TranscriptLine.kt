/*
 * Holds one conversation line; text and finality change as segments update.
 */
package ai.wellelor.embed.core.transcript

internal class TranscriptLine(
  val id: String,
  var text: String,
  val isUser: Boolean,
  var isFinal: Boolean,
)
