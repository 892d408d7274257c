package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Acknowledgement counts returned after writing UI graph data. */
@Serializable
@EmbedInternalApi
public data class UiGraphAck(
    @SerialName("event_rows_written") val eventRowsWritten: Int = 0,
    @SerialName("flow_nodes_appended") val flowNodesAppended: Int = 0,
    @SerialName("flow_edges_appended") val flowEdgesAppended: Int = 0,
) {
    /**
     * Nodes and edges carry a literal plus sign, so counts 3, 2, 0 give "events=3 nodes=+2
     * edges=+0".
     */
    public fun summary(): String =
        "events=$eventRowsWritten nodes=+$flowNodesAppended edges=+$flowEdgesAppended"
}

private val ackJson = Json { ignoreUnknownKeys = true }

/**
 * Reads a ui-graph response body. Null unless it is a JSON object carrying all three ack
 * counts; a 2xx without them is not an acknowledgement.
 */
@EmbedInternalApi
public fun parseUiGraphAck(body: String): UiGraphAck? = try {
    (ackJson.parseToJsonElement(body) as? JsonObject)
        ?.takeIf { o -> listOf("event_rows_written", "flow_nodes_appended", "flow_edges_appended").all { it in o } }
        ?.let { ackJson.decodeFromJsonElement(UiGraphAck.serializer(), it) }
} catch (_: Exception) {
    null
}
