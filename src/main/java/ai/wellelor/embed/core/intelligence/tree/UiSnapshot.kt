package ai.wellelor.embed.core.intelligence.tree

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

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

/**
 * Fraction of [bounds] visible inside [viewport], relative to the node's own
 * area. Missing, empty or non-finite bounds count as not visible.
 */
internal fun computeVisibleFraction(bounds: Bounds?, viewport: Viewport): Double {
    if (bounds == null) return 0.0
    // Inverted edges (right < left or bottom < top) give zero width or height, so the area is 0
    // and the node is not visible.
    val area = max(0f, bounds.right - bounds.left).toDouble() *
        max(0f, bounds.bottom - bounds.top).toDouble()
    if (!area.isFinite() || area <= 0.0) return 0.0
    // Clips the node to the viewport rectangle from (0,0) to (width,height). With bounds left -50,
    // right 50, top 0, bottom 100 in a 100x200 viewport: ix = 50, iy = 100, area = 10000, so the
    // fraction is 5000/10000 = 0.5.
    val ix = max(
        0.0,
        min(bounds.right.toDouble(), viewport.width.toDouble()) -
            max(bounds.left.toDouble(), 0.0),
    )
    val iy = max(
        0.0,
        min(bounds.bottom.toDouble(), viewport.height.toDouble()) -
            max(bounds.top.toDouble(), 0.0),
    )
    val intersection = ix * iy
    // A product of huge coordinates can overflow to infinity; that is treated as not visible.
    if (!intersection.isFinite()) return 0.0
    // Clamped so callers always see a value in [0,1].
    return max(0.0, min(1.0, intersection / area))
}

/** Wire form of a node; optional keys are emitted only when they carry information. */
internal fun nodeToWire(n: UiNode): JsonObject = buildJsonObject {
    put("id", n.stableId)
    put("role", n.role.wire)
    put("text", n.text)
    // Emit normalized_text only when it differs from the plain lowercased text.
    if (n.normalizedText.isNotEmpty() && n.normalizedText != n.text.lowercase(Locale.ROOT)) {
        put("normalized_text", n.normalizedText)
    }
    if (n.normalizedTokens.isNotEmpty()) put("tokens", buildJsonArray {
        n.normalizedTokens.forEach { add(JsonPrimitive(it)) }
    })
    n.bounds?.let { b ->
        put("bounds", buildJsonArray {
            // Coordinates are rounded to whole pixels.
            add(JsonPrimitive(jsRound(b.left)))
            add(JsonPrimitive(jsRound(b.top)))
            add(JsonPrimitive(jsRound(b.right)))
            add(JsonPrimitive(jsRound(b.bottom)))
        })
    }
    put("visible", n.visible)
    put("visible_fraction", jsNumber(n.visibleFraction))
    if (n.hasAction) put("has_action", true)
    if (n.actions.isNotEmpty()) put("actions", buildJsonArray {
        n.actions.forEach { add(JsonPrimitive(it.wire)) }
    })
    n.value?.takeIf { it.isNotEmpty() }?.let { put("value", it) }
    n.placeholder?.takeIf { it.isNotEmpty() }?.let { put("placeholder", it) }
    if (n.scrollable) put("scrollable", true)
    if (n.selected) put("selected", true)
    n.checked?.let { put("checked", it.toJson()) }
    // Layer 0 is the default and is left out.
    if (n.layer > 0) put("layer", n.layer)
    n.identifier?.takeIf { it.isNotEmpty() }?.let { put("identifier", it) }
    // The subtree aggregate is emitted only when it adds text beyond the
    // node's own normalized text.
    if (n.subtreeText.isNotEmpty() && n.subtreeText != n.normalizedText) {
        put("subtree_text", n.subtreeText)
    }
}

/**
 * Build a snapshot from the normalizer + stable-id outputs.
 *
 * [normalized] and [stable] are index-parallel; their lengths must match.
 */
public fun buildSnapshot(
    screen: String,
    capturedAt: String,
    viewport: Viewport,
    normalized: List<NormalizedNode>,
    stable: StableIdResult,
    /**
     * Per-request node budget. Null = unbudgeted.
     */
    maxNodes: Int? = null,
    /**
     * Overlay metadata used to compute the snapshot's overlay surfaces.
     * Defaults to none.
     */
    overlayMetas: List<OverlayMeta> = emptyList(),
): UiSnapshot {
    // Throws IllegalArgumentException on a length mismatch before any node is built.
    require(normalized.size == stable.stableIds.size) {
        "parallel-array contract violated: ${normalized.size} nodes vs ${stable.stableIds.size} ids"
    }

    val all = normalized.mapIndexed { i, n ->
        val fraction = computeVisibleFraction(n.bounds, viewport)
        // Nodes with less than 5% of their area on screen count as not visible, though their
        // fraction is still sent.
        val visible = fraction >= K_MIN_VISIBLE_FRACTION
        // `index` is the position in `normalized`, kept even if the budget later drops earlier
        // nodes.
        UiNode(
            stableId = stable.stableIds[i],
            role = n.role,
            text = n.text,
            normalizedText = n.normalizedText,
            normalizedTokens = n.normalizedTokens,
            subtreeText = n.subtreeText,
            bounds = n.bounds,
            visible = visible,
            visibleFraction = fraction,
            hasAction = n.tappable || n.editable || n.scrollable,
            actions = n.actions,
            scrollable = n.scrollable,
            editable = n.editable,
            tappable = n.tappable,
            selected = n.selected,
            checked = n.checked,
            layer = n.layer,
            overlayId = n.overlayId,
            identifier = n.identifier,
            testID = n.testID,
            value = n.value,
            placeholder = n.placeholder,
            secure = n.secure,
            rawId = n.rawId,
            nativeTag = n.nativeTag,
            index = i,
            parentIndex = n.parentIndex,
            childIndices = n.childIndices,
            siblingIndex = n.siblingIndex,
            depth = n.depth,
        )
    }

    // Apply the node budget and restrict paths to retained nodes before
    // computing overlays, so overlays only reference retained nodes.
    val retained = applySnapshotBudget(all, maxNodes)
    val retainedIds = retained.mapTo(HashSet()) { it.stableId }
    // Paths of dropped nodes are removed so the wire `paths` map only names ids present in
    // `nodes`.
    val retainedPaths = stable.paths.filterKeys { it in retainedIds }

    return UiSnapshot(
        screen = screen,
        capturedAt = capturedAt,
        viewport = viewport,
        nodes = retained,
        paths = retainedPaths,
        overlays = computeOverlaySurfaces(retained, overlayMetas),
    )
}
