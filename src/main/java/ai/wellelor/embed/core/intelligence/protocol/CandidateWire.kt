package ai.wellelor.embed.core.intelligence.protocol

/**
 * One on-device find candidate as it appears on the wire. Carries only the
 * [text] label, no element value. [bounds] is null when the node has no rect.
 */
public data class CandidateWire(
    val id: String,
    val text: String,
    val role: String,
    val bounds: List<Int>?,
    val visible: Boolean,
)
