package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.CheckedState
import ai.wellelor.embed.core.intelligence.tree.OverlayMeta
import ai.wellelor.embed.core.intelligence.tree.OverlaySurface
import ai.wellelor.embed.core.intelligence.tree.RawNode
import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState

/**
 * Captures the host's Compose semantics into [CaptureOutput]: the Compose counterpart of
 * [AndroidViewSnapshotSource]. The merged semantics tree of each Compose root under the content
 * root comes first (`overlayId == 0`), then each overlay window's Compose roots, as one pre-order
 * list with one shared raw-id sequence and one [AndroidNodeRegistry] publish.
 *
 * Runs on the main thread only; the walk is capped at 64 levels.
 */
object AndroidSnapshotSource {

    private const val MAX_DEPTH = 64

    fun capture(
        host: View,
        density: Float,
    ): CaptureOutput {
        assertOnMainThread("composeCapture")
        val nodes = mutableListOf<RawNode>()
        val registryEntries = mutableListOf<Pair<String, SemanticsNode>>()
        val overlaySurfaces = mutableListOf<OverlaySurface>()
        val overlayMetas = mutableListOf<OverlayMeta>()
        val origin = ComposeSemanticsAccess.contentOriginPx(host)

        // The content tree's Compose roots; the host's own root when none sits under the content root.
        val contentRoots = ComposeSemanticsAccess.composeRootsIn(ComposeSemanticsAccess.hostContentRootOf(host))
            .ifEmpty { listOfNotNull(ComposeSemanticsAccess.lastResortRoot(host)) }
        walkRoots(contentRoots, 0, 0, density, origin, nodes, registryEntries)
        for (overlay in AndroidOverlayWindows.enumerate(host)) {
            val before = nodes.size
            walkRoots(
                ComposeSemanticsAccess.composeRootsIn(overlay.contentRoot),
                overlay.meta.layer,
                overlay.meta.overlayId,
                density,
                origin,
                nodes,
                registryEntries,
            )
            // A surface is emitted only when the overlay contributed nodes; its first node is its root.
            if (nodes.size > before) {
                overlayMetas += overlay.meta
                overlaySurfaces += OverlaySurface(overlay.meta.overlayId, overlay.meta.layer, nodes[before].bounds, true)
            }
        }

        // Publish once for the whole pass.
        AndroidNodeRegistry.publish(registryEntries)
        EmbedLog.uiTree("compose capture: rawNodes=${nodes.size} overlays=${overlayMetas.size}")
        return CaptureOutput(nodes, AndroidViewSnapshotSource.viewportOf(host, density), overlaySurfaces, overlayMetas)
    }

    /** Walks each root's merged semantics tree; every tree root is a node with parentIndex -1. */
    private fun walkRoots(
        roots: List<View>,
        layer: Int,
        overlayId: Int,
        density: Float,
        origin: IntArray,
        nodes: MutableList<RawNode>,
        registryEntries: MutableList<Pair<String, SemanticsNode>>,
    ) {
        roots.forEachIndexed { i, root ->
            val owner = ComposeSemanticsAccess.semanticsOwnerOf(root) ?: return@forEachIndexed
            // boundsInRoot is relative to the root view; its screen location moves it into
            // content-root-local pixels.
            val loc = IntArray(2)
            root.getLocationOnScreen(loc)
            val ox = origin[0] - loc[0]
            val oy = origin[1] - loc[1]
            walk(owner.rootSemanticsNode, -1, i, 0, density, layer, overlayId, ox, oy, nodes, registryEntries)
        }
    }

    private fun walk(
        node: SemanticsNode,
        parentIndex: Int,
        siblingIndex: Int,
        depth: Int,
        density: Float,
        layer: Int,
        overlayId: Int,
        ox: Int,
        oy: Int,
        nodes: MutableList<RawNode>,
        registryEntries: MutableList<Pair<String, SemanticsNode>>,
    ) {
        if (depth > MAX_DEPTH) return // deep-tree guard
        val myIndex = nodes.size
        val rawId = "c$myIndex"
        nodes += toRawNode(node, rawId, parentIndex, siblingIndex, depth, density, layer, overlayId, ox, oy)
        registryEntries += rawId to node
        node.children.forEachIndexed { i, child ->
            walk(child, myIndex, i, depth + 1, density, layer, overlayId, ox, oy, nodes, registryEntries)
        }
    }

    private fun toRawNode(
        node: SemanticsNode,
        rawId: String,
        parentIndex: Int,
        siblingIndex: Int,
        depth: Int,
        density: Float,
        layer: Int,
        overlayId: Int,
        ox: Int,
        oy: Int,
    ): RawNode {
        val config = node.config
        val isEditable = SemanticsProperties.EditableText in config || SemanticsActions.SetText in config
        val isSecure = SemanticsProperties.Password in config
        val isScrollable = SemanticsProperties.VerticalScrollAxisRange in config ||
            SemanticsProperties.HorizontalScrollAxisRange in config
        val tappable = SemanticsActions.OnClick in config
        val label = config.getOrNull(SemanticsProperties.ContentDescription)
            ?.joinToString(" ")?.takeIf { it.isNotBlank() }
        val rawText = config.getOrNull(SemanticsProperties.Text)
            ?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() }
        // An editable's content goes to `value` (withheld for secure fields) and its merged label
        // text to `placeholder`; a non-editable's text goes to `text`.
        val value = if (isEditable && !isSecure) {
            config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val checked = when (config.getOrNull(SemanticsProperties.ToggleableState)) {
            ToggleableState.On -> CheckedState.TRUE
            ToggleableState.Off -> CheckedState.FALSE
            ToggleableState.Indeterminate -> CheckedState.MIXED
            null -> null
        }
        val role = config.getOrNull(SemanticsProperties.Role)
            ?.let { if (it == Role.RadioButton) "radio" else it.toString().lowercase() }
            ?: when {
                SemanticsProperties.Heading in config -> "heading"
                isEditable -> "textfield"
                tappable -> "button"
                rawText != null -> "text"
                else -> null
            }
        val testTag = config.getOrNull(SemanticsProperties.TestTag)?.takeIf { it.isNotBlank() }
        return RawNode(
            rawId,
            node.id,
            AndroidViewSnapshotSource.kindOf(isEditable, isScrollable, role),
            boundsOf(node, density, ox, oy),
            testTag,
            testTag,
            label,
            role,
            (if (isEditable) null else rawText) ?: label,
            value,
            if (isEditable) rawText else null,
            SemanticsProperties.Disabled in config,
            checked,
            config.getOrNull(SemanticsProperties.Selected),
            tappable,
            isScrollable,
            isEditable,
            isSecure,
            parentIndex,
            siblingIndex,
            depth,
            layer,
            overlayId,
        )
    }

    /**
     * Rect of [node] relative to the content origin in dp; null for a zero-size node or when the
     * bounds cannot be read.
     */
    private fun boundsOf(node: SemanticsNode, density: Float, ox: Int, oy: Int): Bounds? = try {
        val r = node.boundsInRoot
        if (r.width <= 0f && r.height <= 0f) {
            null
        } else {
            Bounds.fromPixels(r.left - ox, r.top - oy, r.right - ox, r.bottom - oy, density)
        }
    } catch (t: Throwable) {
        SubstrateFaultRecorder.record(
            SubstrateFault.TypedAccessFailed(
                "composeBounds",
                t::class.simpleName ?: "Throwable",
                t.message ?: "no message",
            ),
        )
        null
    }
}
