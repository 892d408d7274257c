package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
