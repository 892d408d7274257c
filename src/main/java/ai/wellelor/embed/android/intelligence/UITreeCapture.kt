package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.intelligence.NodeBounds
import ai.wellelor.embed.core.intelligence.UINode
import ai.wellelor.embed.core.intelligence.UITreeSerializer

import android.graphics.Rect
import android.view.View

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * UI tree capture for Compose activities.
 *
 * Strategy:
 *   1. Use [ComposeSemanticsAccess] to find the HOST Compose root view.
 *   2. Read the semantics tree via the typed API (no reflection).
 *   3. Build parent-child relationships from the children lists of each node.
 *   4. Capture text, content description, role and bounds.
 */
object UITreeCapture {

    /**
     * Captures the Compose UI tree from [view] and returns a list of
     * [UINode] instances for the elements found.
     *
     * @param view The view to start searching for a Compose host (e.g., activity.window.decorView)
     */
    fun capture(view: View): List<UINode> {
        data class ParsedNode(val id: Int, val uiNode: UINode, val isScrollable: Boolean)

        // Typed access: collect every top-level Compose root under the view
        // and use the first one as the host.
        val allRoots = ComposeSemanticsAccess.allComposeRoots(view)
        // Only the first root is read; nodes in any further Compose roots are not captured.
        val host = allRoots.firstOrNull()

        // No Compose root records a fault and returns an empty list rather than throwing.
        if (host == null) {
            SubstrateFaultRecorder.record(SubstrateFault.NotComposeHost(view.javaClass.simpleName))
            EmbedLog.uiTreeW("capture refused: no HOST Compose view root")
            return emptyList()
        }
        EmbedLog.uiTree(
            "capture start: input=${view.javaClass.simpleName} " +
                "host=${host.javaClass.simpleName} " +
                "attached=${host.isAttachedToWindow} " +
                "size=${host.width}x${host.height}",
        )

        // Get SemanticsOwner from the host.
        val semOwner = getSemanticsOwner(host)
        if (semOwner == null) {
            EmbedLog.uiTreeW(
                "semanticsOwner=null on ${host.javaClass.simpleName} — " +
                    "cannot read Compose semantics (wrong view type or Compose internal API changed)",
            )
            return emptyList()
        }

        // Collect raw nodes.
        val rawNodes = getAllSemanticsNodes(semOwner)

        if (rawNodes.isEmpty()) {
            EmbedLog.uiTreeW("Compose semantics tree is EMPTY — layout not ready yet or no semantics in this window")
            EmbedLog.uiTree("Semantics tree is empty — layout may not be complete")
            return emptyList()
        }

        EmbedLog.uiTree("raw SemanticsNode count from getAllSemanticsNodes: ${rawNodes.size}")
        EmbedLog.uiTree("Raw semantics nodes from tree: ${rawNodes.size}")

        // Build a parent lookup from the children lists Compose gives us.
        // We'll use this to resolve the "nearest scrollable ancestor" at the end.
        val parentOf = HashMap<Int, Int>(rawNodes.size * 2)
        for (node in rawNodes) {
            val parentId = nodeId(node) ?: continue
            for (child in nodeChildren(node)) {
                val childId = nodeId(child) ?: continue
                // A child listed under more than one node keeps the parent seen last.
                parentOf[childId] = parentId
            }
        }
        // Ids of scrollable nodes so we can walk ancestors fast.
        val scrollableIds = HashSet<Int>()

        // Parse each node into a UINode entry.
        val parsed = ArrayList<ParsedNode>(rawNodes.size)
        var offScreenCount = 0
        val screenHeight = view.height

        for (node in rawNodes) {
            val id = nodeId(node) ?: continue
            // A node whose config cannot be read is skipped entirely, though it may still appear
            // as a parent in parentOf.
            val config = nodeConfig(node) ?: continue

            val configMap = readConfig(config)
            val isScrollable = configMap.containsKey("HorizontalScrollAxisRange") ||
                               configMap.containsKey("VerticalScrollAxisRange")
            if (isScrollable) scrollableIds.add(id)

            // Nodes without non-empty bounds are treated as off-screen (below the fold).
            // They are kept with zero bounds only if they carry semantic content.
            val rootRect = nodeBoundsInRoot(node)
            val windowRect = nodeBoundsInWindow(node)
            // Width or height above zero is enough: Rect(10,0,10,40) has width 0 and height 40 and
            // still counts as having bounds.
            val hasRootBounds = rootRect != null && (rootRect.width() > 0 || rootRect.height() > 0)
            val hasWindowBounds = windowRect != null && (windowRect.width() > 0 || windowRect.height() > 0)
            val boundsRect = when {
                hasRootBounds -> rootRect!!
                hasWindowBounds -> windowRect!!
                else -> Rect(0, 0, 0, 0)   // zero-bounds placeholder
            }
            val isOffScreen = !hasRootBounds && !hasWindowBounds
            val hasSemanticContent = configMap.containsKey("Text") ||
                configMap.containsKey("ContentDescription") ||
                configMap.containsKey("OnClick") ||
                isScrollable
            // Boundless nodes are dropped unless they carry text, a content description, a click
            // action or a scroll range; kept ones get all-zero bounds and onScreen=false.
            if (isOffScreen && !hasSemanticContent) continue
            if (isOffScreen) offScreenCount++

            // Text: try Text key first, then ContentDescription as fallback.
            val rawText = configMap["Text"] ?: configMap["ContentDescription"] ?: ""
            val text = rawText.trim()

            // An explicit Role (lowercased by extractStringValue) takes precedence over the
            // inferred one.
            val role = configMap["Role"] ?: inferRole(configMap, isScrollable)
            val isClickable = configMap.containsKey("OnClick")
            // Classify the keyboard type for editable text fields.
            // Null for non-editable nodes.
            val kbType = inferKeyboardType(configMap)

            val uiNode = UINode(
                id = id,
                text = text,
                role = role,
                bounds = NodeBounds(
                    top = boundsRect.top,
                    left = boundsRect.left,
                    bottom = boundsRect.bottom,
                    right = boundsRect.right,
                ),
                isScrollable = isScrollable,
                isClickable = isClickable,
                // scrollableParentId filled in a second pass below
                scrollableParentId = null,
                visible = !isOffScreen,
                keyboardType = kbType,
            )
            parsed.add(ParsedNode(id, uiNode, isScrollable))
        }

        // Second pass: walk the parent chain to find the nearest scrollable ancestor for
        // each node. Nodes that are themselves scrollable get null (they are the scroller).
        val finalNodes = parsed.map { p ->
            val scrollParentId: Int? = if (p.isScrollable) null
                else findScrollableParent(parentOf, scrollableIds, p.id)
            // copy() keeps every field of the first-pass node and replaces only the scroll parent,
            // so id, bounds and flags stay as parsed.
            p.uiNode.copy(scrollableParentId = scrollParentId)
        }

        printTree(finalNodes, offScreenCount, screenHeight)
        EmbedLog.uiTree("capture done: ${finalNodes.size} UINode(s) after filters (offScreenSemantic=$offScreenCount)")
        return finalNodes
    }

    /**
     * Convenience method: captures the tree and formats it as a UI tree message string
     * via [UITreeSerializer].
     */
    fun captureAsMessage(view: View, screen: String): String {
        val nodes = capture(view)
        // An empty capture is still passed on, so a message is built even when no nodes were
        // found.
        return UITreeSerializer.buildUITreeMessage(screen, nodes)
    }

    // ── PRIVATE HELPERS ───────────────────────────────────────────────────────
    // Owner and node lookup go through [ComposeSemanticsAccess]; the rest uses
    // the typed Compose semantics API directly.

    private fun getSemanticsOwner(view: View): SemanticsOwner? =
        ComposeSemanticsAccess.semanticsOwnerOf(view)

    private fun getAllSemanticsNodes(semOwner: SemanticsOwner): List<SemanticsNode> =
        ComposeSemanticsAccess.allNodes(semOwner)

    private fun nodeId(node: SemanticsNode): Int? = node.id

    private fun nodeChildren(node: SemanticsNode): List<SemanticsNode> = node.children

    private fun nodeBoundsInRoot(node: SemanticsNode): Rect? =
        try {
            // toInt() truncates toward zero, so a left edge of 10.7 becomes 10.
            node.boundsInRoot.run { Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) }
        } catch (t: Throwable) {
            // Failure is recorded as a typed fault and reported as null.
            SubstrateFaultRecorder.record(SubstrateFault.TypedAccessFailed("boundsInRoot", t::class.simpleName ?: "Throwable", t.message ?: "no message"))
            // A failed bounds read counts as no bounds, which treats the node as off-screen.
            null
        }

    private fun nodeBoundsInWindow(node: SemanticsNode): Rect? =
        try { node.boundsInWindow.run { Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) } } catch (t: Throwable) { null }

    private fun nodeConfig(node: SemanticsNode): SemanticsConfiguration? =
        try { node.config } catch (e: Throwable) { null }

    /**
     * Reads a [SemanticsConfiguration] into a string map by iterating its
     * entries and keying each value by its [SemanticsPropertyKey] name.
     */
    private fun readConfig(config: SemanticsConfiguration): Map<String, String> {
        val result = HashMap<String, String>(8)
        try {
            // A configuration that is not iterable yields an empty map; the node is then kept only
            // if it has bounds.
            val iter = (config as? Iterable<*>)?.iterator() ?: return result
            while (iter.hasNext()) {
                val entry = iter.next() ?: continue
                val key = (entry as? Map.Entry<*, *>)?.key as? SemanticsPropertyKey<*> ?: continue
                val keyName = key.name
                val value = (entry as? Map.Entry<*, *>)?.value
                result[keyName] = extractStringValue(keyName, value)
            }
        } catch (e: Exception) { }
        return result
    }

    private fun extractStringValue(keyName: String, value: Any?): String {
        // A present key with a null value is stored as an empty string, so containsKey checks
        // still see it.
        if (value == null) return ""
        return when (keyName) {
            "Text" -> {
                val list = value as? List<*>
                // Text holds a list of strings; ["Hello", "World"] becomes "Hello World".
                list?.joinToString(" ") {
                    (it as? AnnotatedString)?.text
                        ?: it?.toString()
                        ?: ""
                } ?: value.toString()
            }
            "ContentDescription" -> {
                val list = value as? List<*>
                list?.joinToString(" ") { it?.toString() ?: "" } ?: value.toString()
            }
            "Role" -> value.toString().lowercase()
            else -> value.toString()
        }
    }

    private fun inferRole(configMap: Map<String, String>, isScrollable: Boolean): String {
        // Order decides ties: a scrollable node that is also clickable reports
        // "scrollable_container", and a clickable checkbox reports "card" or "button".
        return when {
            isScrollable -> "scrollable_container"
            configMap.containsKey("OnClick") -> {
                // Clickable nodes with non-blank text are reported as cards, others as buttons.
                val text = configMap["Text"]
                // Only the Text key is checked, so a clickable node with just a content
                // description becomes "button".
                if (!text.isNullOrBlank()) "card" else "button"
            }
            configMap.containsKey("Heading") -> "heading"
            // The EditableText config key marks input fields.
            configMap.containsKey("EditableText") -> "input_field"
            configMap.containsKey("Checked") -> "checkbox"
            configMap.containsKey("Toggleable") -> "toggle"
            else -> "text"
        }
    }

    /**
     * Infers the most likely keyboard type for an editable text field from
     * its `ContentType` and `Password` config keys, falling back to keywords
     * in its label (text or content description).
     * Returns null for non-editable nodes or a blank label.
     */
    internal fun inferKeyboardType(configMap: Map<String, String>): String? {
        // Precedence is ContentType, then the Password key, then label keywords; a ContentType
        // matching none of these falls through.
        if (!configMap.containsKey("EditableText")) return null
        configMap["ContentType"]?.lowercase()?.let { ct ->
            when {
                ct.contains("email") -> return "email"
                ct.contains("phone") -> return "phone"
                ct.contains("password") -> return "password"
                ct.contains("creditcard") -> return "number"
                ct.contains("postalcode") -> return "number"
                ct.contains("personname") -> return "text"
            }
        }
        // Password is checked before the label keywords.
        if (configMap.containsKey("Password")) return "password"
        val labelText = (configMap["Text"] ?: configMap["ContentDescription"] ?: "").lowercase()
        return when {
            // An editable field with no text and no description gets null, not "text".
            labelText.isBlank() -> null
            // The number keywords match whole words and are tried first, so a label like "Contact number" yields
            // "number" rather than "phone".
            Regex("\\b(amount|price|deposit|salary|pin|otp|cvv|number|qty|quantity|age)\\b")
                .containsMatchIn(labelText) -> "number"
            Regex("e-?mail").containsMatchIn(labelText) -> "email"
            Regex("phone|mobile|contact").containsMatchIn(labelText) -> "phone"
            Regex("password|pass\\s?word").containsMatchIn(labelText) -> "password"
            else -> "text"
        }
    }

    // ── DEBUG TREE PRINTER ────────────────────────────────────────────────────

    /**
     * Logs a human-readable tree of all captured nodes.
     *
     * Each line shows id, role, text and bounds, followed by flags:
     *   - [SCROLL]             → this node is a scrollable container
     *   - [CLICK]              → this node has an OnClick action
     *   - *** BELOW FOLD ***   → this node has zero bounds
     *   - scrollParent=<id>    → nearest scrollable ancestor
     */
    private fun printTree(nodes: List<UINode>, offScreenCount: Int, screenHeight: Int) {
        // offScreenCount counts only kept nodes, so 30 captured nodes with 4 off-screen gives 26
        // on-screen.
        val onScreenCount = nodes.size - offScreenCount
        val idWidth = 4
        val roleWidth = 22
        val textWidth = 52

        EmbedLog.uiTree("════════════════════════════════════════════")
        EmbedLog.uiTree("Total nodes captured : ${nodes.size}")
        EmbedLog.uiTree("├─ On-screen       : $onScreenCount")
        EmbedLog.uiTree("└─ Off-screen      : $offScreenCount  ← below the fold, bounds=[0,0,0,0]")
        EmbedLog.uiTree("════════════════════════════════════════════")
        for (n in nodes) {
            // All-zero bounds mark exactly the off-screen nodes, because a node with real bounds
            // has a width or height above zero.
            val isOffScreen = n.bounds.top == 0 && n.bounds.bottom == 0 &&
                              n.bounds.left == 0 && n.bounds.right == 0
            val scrollTag = if (n.isScrollable) " [SCROLL]" else ""
            val clickTag  = if (n.isClickable)  " [CLICK]" else ""
            val offTag    = if (isOffScreen) " *** BELOW FOLD ***" else ""
            val sourceTag = n.scrollableParentId?.let { " scrollParent=$it" } ?: ""
            val flags     = "$scrollTag$clickTag$offTag$sourceTag"
            // Text is cut to 48 characters; with the quotes that is at most 50, inside the 52-wide
            // column.
            val textRaw   = if (n.text.isBlank()) "<no text>" else "\"${n.text.take(48)}\""
            EmbedLog.uiTree(
                "[UITreeCapture]  #${n.id.toString().padEnd(idWidth)} " +
                "role=${n.role.padEnd(roleWidth)} " +
                "text=${textRaw.padEnd(textWidth)} " +
                "bounds=[${n.bounds.top},${n.bounds.left},${n.bounds.bottom},${n.bounds.right}]" +
                flags
            )
        }
        EmbedLog.uiTree("════════════════════════════════════════════")
    }

    /**
     * Walks up the [parentOf] map from [startId] and returns the first ancestor ID that is in
     * [scrollableIds], or null if there is none.
     */
    private fun findScrollableParent(
        parentOf: HashMap<Int, Int>,
        scrollableIds: HashSet<Int>,
        startId: Int,
    ): Int? {
        // Climbs one recorded parent at a time and stops at the first id with no parent entry, so
        // a node with no scrollable ancestor yields null.
        var cur: Int? = parentOf[startId]
        while (cur != null) {
            if (cur in scrollableIds) return cur
            cur = parentOf[cur]
        }
        return null
    }
}
