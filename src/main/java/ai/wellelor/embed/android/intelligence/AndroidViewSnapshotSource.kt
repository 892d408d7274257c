package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.CheckedState
import ai.wellelor.embed.core.intelligence.tree.ComponentKind
import ai.wellelor.embed.core.intelligence.tree.OverlayMeta
import ai.wellelor.embed.core.intelligence.tree.OverlaySurface
import ai.wellelor.embed.core.intelligence.tree.RawNode
import ai.wellelor.embed.core.intelligence.tree.Viewport
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView

/**
 * Captures the host's classic `View` tree into [CaptureOutput]: a depth-first walk from the content root,
 * then each overlay window's own View tree, publishing raw-id -> View entries to [AndroidViewNodeRegistry].
 * SDK view furniture is skipped via `ComposeSemanticsAccess.isSdkFurnitureView`.
 *
 * Runs on the main thread only; the walk is capped at 64 levels.
 */
object AndroidViewSnapshotSource {

    private const val MAX_DEPTH = 64

    /**
     * Capture the whole traditional-View host: the main content tree first (`overlayId == 0`), then each
     * overlay window's own View tree (layered by its `meta.layer`). One pass, one shared raw-id sequence,
     * one registry publish.
     */
    fun capture(
        hostView: View,
        density: Float,
    ): CaptureOutput {
        // View reads below must happen on the main thread, so the check runs before any tree
        // access.
        assertOnMainThread("viewCapture")
        val root = ComposeSemanticsAccess.hostContentRootOf(hostView)
        val nodes = mutableListOf<RawNode>()
        val registryEntries = mutableListOf<Pair<String, View>>()
        val overlaySurfaces = mutableListOf<OverlaySurface>()
        val overlayMetas = mutableListOf<OverlayMeta>()

        // Content origin for window-absolute -> content-root-local coordinates.
        val origin = ComposeSemanticsAccess.contentOriginPx(hostView)
        // The content tree is walked first with layer 0 and overlayId 0; parentIndex -1 marks a
        // root with no parent node.
        walk(
            view = root,
            parentIndex = -1,
            siblingIndex = 0,
            depth = 0,
            density = density,
            layer = 0,
            overlayId = 0,
            ox = origin[0],
            oy = origin[1],
            nodes = nodes,
            registryEntries = registryEntries,
        )
        // Then each overlay's own View tree. A surface is emitted only when the overlay contributed nodes.
        for (overlay in AndroidOverlayWindows.enumerate(hostView)) {
            // Nodes count before the walk, so this overlay's own nodes start at index `before`.
            val before = nodes.size
            walk(
                view = overlay.contentRoot,
                parentIndex = -1,
                siblingIndex = 0,
                depth = 0,
                density = density,
                layer = overlay.meta.layer,
                overlayId = overlay.meta.overlayId,
                ox = origin[0],
                oy = origin[1],
                nodes = nodes,
                registryEntries = registryEntries,
            )
            // `walk` appends a subtree's root before its children, so nodes[before] is this
            // overlay's root. Its bounds, which may be null, become the surface rect.
            if (nodes.size > before) {
                overlayMetas += overlay.meta
                overlaySurfaces += OverlaySurface(
                    overlay.meta.overlayId,
                    overlay.meta.layer,
                    nodes[before].bounds,
                    true,
                )
            }
        }

        // Publish once for the whole pass.
        AndroidViewNodeRegistry.publish(registryEntries)
        EmbedLog.uiTree(
            "view capture: rawNodes=${nodes.size} overlays=${overlayMetas.size} (XML host)",
        )
        return CaptureOutput(nodes, viewportOf(hostView, density), overlaySurfaces, overlayMetas)
    }

    /**
     * Walk [view]'s subtree under a pinned [layer]/[overlayId]/origin ([ox]/[oy]), skipping SDK-furniture and
     * non-visible subtrees (recursing into neither). Appends raw nodes and registry entries into the caller's lists.
     */
    private fun walk(
        view: View,
        parentIndex: Int,
        siblingIndex: Int,
        depth: Int,
        density: Float,
        layer: Int,
        overlayId: Int,
        ox: Int,
        oy: Int,
        nodes: MutableList<RawNode>,
        registryEntries: MutableList<Pair<String, View>>,
    ) {
        // The root sits at depth 0, so nodes at depths 0 through 64 are kept and anything deeper
        // is dropped.
        if (depth > MAX_DEPTH) return // deep-tree guard
        // Skip SDK view furniture.
        if (ComposeSemanticsAccess.isSdkFurnitureView(view)) return
        // Only VISIBLE views are captured; INVISIBLE and GONE subtrees are skipped.
        if (view.visibility != View.VISIBLE) return

        // Raw ids come from the position in the shared list, so they stay unique across the
        // content tree and all overlays. Children store this index as parentIndex.
        val myIndex = nodes.size
        val rawId = "v$myIndex"
        nodes += toRawNode(view, rawId, parentIndex, siblingIndex, depth, density, layer, overlayId, ox, oy)
        registryEntries += rawId to view

        if (view is ViewGroup) {
            var childSiblingIndex = 0
            for (i in 0 until view.childCount) {
                // Null children are skipped without taking a sibling slot. A child that `walk`
                // rejects for visibility or furniture still uses up its slot.
                val child = view.getChildAt(i) ?: continue
                walk(child, myIndex, childSiblingIndex, depth + 1, density, layer, overlayId, ox, oy, nodes, registryEntries)
                childSiblingIndex++
            }
        }
    }

    private fun toRawNode(
        view: View,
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
        // Text input: a real `EditText` or any `TextView` with a non-zero `inputType`.
        val textSurface = view as? TextView
        val isEditable = view is EditText || (textSurface != null && isEditableField(textSurface))
        // Secure/masked input: password input types or a password transformation method.
        val isSecure = textSurface != null && isSecureField(textSurface)
        val label = view.contentDescription?.toString()?.takeIf { it.isNotBlank() }
        // An editable's text goes to `value` and a non-editable's to `text`, both withheld for secure fields.
        val rawText = textSurface?.text?.toString()?.takeIf { it.isNotBlank() }
        // A secure field keeps neither value nor text, so its content never reaches the node.
        val value = if (isEditable && !isSecure) rawText else null
        val text = if (isEditable || isSecure) null else rawText
        val hint = textSurface?.hint?.toString()?.takeIf { it.isNotBlank() }
        // Non-Checkable views get a null checked state rather than FALSE.
        val checked = (view as? Checkable)?.let {
            if (it.isChecked) CheckedState.TRUE else CheckedState.FALSE
        }
        val isScrollable = isScrollContainerLike(view)
        val role = accessibilityRole(view)
        val viewId = view.id.takeIf { it != View.NO_ID }
        val kind = kindOf(isEditable, isScrollable, role)
        val bounds = boundsOf(view, density, ox, oy)
        // The text slot falls back to the content description when there is no visible text. The
        // resource entry name fills two slots.
        return RawNode(
            rawId,
            viewId,
            kind,
            bounds,
            resourceEntryNameOrNull(view),
            resourceEntryNameOrNull(view),
            label,
            role,
            text ?: label,
            value,
            hint,
            !view.isEnabled,
            checked,
            view.isSelected,
            view.isClickable,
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
     * True when a `TextView` has a password input type (text, visible, web or number password) or a
     * [PasswordTransformationMethod].
     */
    private fun isSecureField(textView: TextView): Boolean {
        // The class and variation bits are masked out separately because a password variation only
        // means a password within its matching class.
        val variation = textView.inputType and InputType.TYPE_MASK_VARIATION
        val klass = textView.inputType and InputType.TYPE_MASK_CLASS
        val isPasswordVariation =
            (klass == InputType.TYPE_CLASS_TEXT && (
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                )) ||
                (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        return isPasswordVariation || textView.transformationMethod is PasswordTransformationMethod
    }

    /** A `TextView` is a text-input surface when it carries a non-zero `inputType`. */
    private fun isEditableField(textView: TextView): Boolean = textView.inputType != 0

    /** `true` when [view] can scroll in any of the four directions or is declared a scroll container. */
    private fun isScrollContainerLike(view: View): Boolean =
        view.canScrollVertically(1) || view.canScrollVertically(-1) ||
            view.canScrollHorizontally(1) || view.canScrollHorizontally(-1) ||
            view.isScrollContainer

    /**
     * The resource-entry name of [view]'s id, or null for an id-less view or any lookup failure.
     */
    private fun resourceEntryNameOrNull(view: View): String? = try {
        // getResourceEntryName throws for ids with no resource entry, such as generated ids; the
        // catch turns that into null.
        if (view.id == View.NO_ID) null else view.resources.getResourceEntryName(view.id)
    } catch (_: Throwable) {
        null
    }

    /**
     * Structural role from the widget type, checked narrowest-first; clickable images and other clickable
     * views count as buttons.
     */
    private fun accessibilityRole(view: View): String? {
        return when {
            // Order matters here. Switch and RadioButton are also Checkable, and EditText and
            // Button are also TextViews, so the narrower checks come first.
            view is Checkable && view is RadioButton -> "radio"
            view is Switch -> "switch"
            view is Checkable -> "checkbox"
            view is EditText -> "textfield"
            view is Button -> "button"
            view is ImageView -> if (view.isClickable) "button" else "image"
            view is TextView -> "text"
            view.isClickable -> "button"
            else -> null
        }
    }

    internal fun kindOf(
        isTextInput: Boolean,
        isScrollContainer: Boolean,
        role: String?,
    ): ComponentKind = when {
        // Text input wins over scrolling, so a scrollable EditText stays TEXT_INPUT.
        isTextInput -> ComponentKind.TEXT_INPUT
        isScrollContainer -> ComponentKind.SCROLL_VIEW
        role == "image" -> ComponentKind.IMAGE
        role == "text" -> ComponentKind.TEXT
        role == "button" -> ComponentKind.PRESSABLE
        else -> ComponentKind.VIEW
    }

    /**
     * Rect of [view] relative to the content origin, converted from pixels with [density]; null for a
     * zero-size view or when the location cannot be read.
     */
    private fun boundsOf(view: View, density: Float, originX: Int, originY: Int): Bounds? = try {
        // Bounds are dropped only when both sides are zero; a view with zero width but some height
        // still gets bounds.
        if (view.width == 0 && view.height == 0) {
            null
        } else {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            // Window-absolute minus the content-root origin.
            val left = (loc[0] - originX).toFloat()
            val top = (loc[1] - originY).toFloat()
            Bounds.fromPixels(
                left,
                top,
                left + view.width,
                top + view.height,
                density,
            )
        }
    } catch (t: Throwable) {
        // Record the failure and report no bounds.
        SubstrateFaultRecorder.record(
            SubstrateFault.TypedAccessFailed(
                "viewBounds",
                t::class.simpleName ?: "Throwable",
                t.message ?: "no message",
            ),
        )
        null
    }

    /**
     * For example, 1080 px at density 2.75 gives a width of 392. The floor of 1 keeps an
     * unmeasured host from producing a zero viewport.
     */
    internal fun viewportOf(view: View, density: Float): Viewport =
        Viewport(
            (view.width / density).toInt().coerceAtLeast(1),
            (view.height / density).toInt().coerceAtLeast(1),
        )
}
