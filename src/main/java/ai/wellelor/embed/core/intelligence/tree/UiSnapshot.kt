package ai.wellelor.embed.core.intelligence.tree

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A snapshot of the current UI state: the normalised nodes retained in the
 * request budget, their paths keyed by stable id, and the overlay surfaces
 * detected among them.
 */
public class UiSnapshot internal constructor(
    public val screen: String,
    public val capturedAt: String,
    public val viewport: Viewport,
    public val nodes: List<UiNode>,
    public val paths: Map<String, String>,
    public val overlays: List<ResolvedOverlay> = emptyList(),
) {
    /** stable_id -> the first retained node carrying it. */
    private val byId: Map<String, UiNode> by lazy {
        val m = LinkedHashMap<String, UiNode>(nodes.size)
        // On duplicate stable ids the earliest node in `nodes` wins, and later ones are
        // unreachable through this map.
        for (n in nodes) if (n.stableId !in m) m[n.stableId] = n
        m
    }

    /**
     * Returns null when no retained node carries the id, including ids dropped by the budget.
     */
    public fun byStableId(stableId: String): UiNode? = byId[stableId]

    /** Wire form of the snapshot; `visible` lists the indices of visible nodes. */
    public fun toWire(): JsonObject {
        // Indices are positions in the retained `nodes` list, which can differ from each node's
        // `index` in the unbudgeted input.
        val visibleIdx = ArrayList<Int>()
        val wireNodes = nodes.mapIndexed { i, n ->
            if (n.visible) visibleIdx.add(i)
            nodeToWire(n)
        }
        return buildJsonObject {
            put("type", "ui_snapshot")
            put("screen", screen)
            put("captured_at", capturedAt)
            put("viewport", buildJsonArray {
                // The viewport is sent as a two-element array, width then height.
                add(JsonPrimitive(viewport.width))
                add(JsonPrimitive(viewport.height))
            })
            put("nodes", buildJsonArray { wireNodes.forEach { add(it) } })
            put("paths", buildJsonObject {
                for ((k, v) in paths) put(k, v)
            })
            put("visible", buildJsonArray { visibleIdx.forEach { add(JsonPrimitive(it)) } })
        }
    }
}
