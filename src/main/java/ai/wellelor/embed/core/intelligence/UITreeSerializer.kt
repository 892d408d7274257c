package ai.wellelor.embed.core.intelligence

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.foundation.currentTimestamp

/**
 * Converts the captured UI tree into the compact string format
 * sent to the backend in nodes_compact.
 *
 * Every node is serialised as:
 *   [id|role|"text"|top,left,bottom,right|scrollFlag|v=0/1 (optionally followed by |kt=keyboardType)]
 *
 * Example output string:
 *   [e1|BTN|"Pay Now"|500,50,560,340||v=1]
 *   [e2|EDIT_FIELD|"Amount"|400,20,460,180||v=1|kt=decimal]
 *   [e3|LIST|""|0,0,1200,720|S|v=1]
 */
internal object UITreeSerializer {

    /** Control characters left after the newline escape; each becomes a \uXXXX escape. */
    private val CONTROL_CHARS = Regex("[\\u0000-\\u001f]")

    /**
     * Converts [nodes] into the bracket-delimited compact string the backend expects.
     *
     * Includes all nodes that carry text, are scrollable, or are clickable ã NOT
     * just text-bearing nodes, so that empty-text buttons (hamburger, filter,
     * toggle) can still be referenced by role + clickable flag.
     *
     * Empty-text clickable nodes serialise as `""` so the node ID still reaches
     * the backend.
     */
    fun toCompactFormat(nodes: List<UINode>): String {
        val cfg = uiActionConfig.get().serializer
        val preCount = nodes.size
        val afterFilter = nodes
            .filter {
                // Always include text-bearing, scrollable, or clickable nodes ã
                // including empty-text clickables that represent navigation targets.
                val relevant = it.text.isNotBlank() || it.isScrollable || it.isClickable
                if (!relevant) return@filter false
                // Drop off-screen nodes unless the config explicitly allows them,
                // so composed-but-not-visible list items stay out of nodes_compact.
                if (!cfg.includeOffScreenNodes && !it.visible) return@filter false
                true
            }
        // This sort is stable: scrollables come first, then labelled clickables, then any text,
        // and ties keep capture order. The cap therefore drops empty-text clickables before
        // labelled nodes.
        val relevantNodes = afterFilter
            .sortedWith(
                compareByDescending<UINode> { it.isScrollable }
                    .thenByDescending { it.isClickable && it.text.isNotBlank() }
                    .thenByDescending { it.text.isNotBlank() }
            )
            .take(cfg.maxNodes)

        EmbedLogger.info("Serializer", "[UITreeSerializer] compact: rawNodes=$preCount eligibleForBackend=${afterFilter.size} serializedLines=${relevantNodes.size} (cap=${cfg.maxNodes})")
        // An empty capture is not warned about; only a non-empty capture that filters down to
        // nothing is.
        if (preCount > 0 && afterFilter.isEmpty()) {
            // Every captured node was dropped by the filter above, so the backend
            // receives an empty nodes_compact and has no UI grounding to act on.
            EmbedLogger.warn("Serializer", "[UITreeSerializer] WARNING: all $preCount captured nodes were filtered out (need text OR scrollable OR clickable). Backend will receive empty nodes_compact.")
        }

        // Each node gives one line with no trailing newline, and no surviving nodes gives an empty
        // string.
        return relevantNodes.joinToString("\n") { node ->

            val scrollFlag = if (node.isScrollable) "S" else ""
            // This flag is always emitted, since off-screen nodes reach here when
            // includeOffScreenNodes is set.
            val visFlag    = "v=${if (node.visible) 1 else 0}"
            val ktFlag     = node.keyboardType?.let { "|kt=$it" } ?: ""
            // The order is top,left,bottom,right, matching the format in the class comment.
            val bounds     = "${node.bounds.top},${node.bounds.left},${node.bounds.bottom},${node.bounds.right}"
            // Truncate first, then swap double quotes for single ones so the text cannot end the
            // quoted field. The swap keeps the length, so the cap still holds.
            val text       = node.text.take(cfg.maxTextLength).replace("\"", "'")

            "[${node.id}|${node.role}|\"${text}\"|${bounds}|${scrollFlag}|${visFlag}${ktFlag}]"
        }
    }

    /**
     * Builds the full ui_tree message payload.
     *
     * @param screen            Current screen identifier.
     * @param nodes             Raw captured nodes.
     */
    fun buildUITreeMessage(
        screen: String,
        nodes: List<UINode>,
    ): String {
        return buildUITreeMessageFromCompact(screen, toCompactFormat(nodes))
    }

    /**
     * Wraps an already compacted node string into the ui_tree JSON envelope.
     */
    fun buildUITreeMessageFromCompact(screen: String, compact: String): String {
        // Escape backslashes, quotes, newlines and the other control characters so the compact
        // string is a valid JSON string value and its line breaks survive as "\n".
        val escaped = compact
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace(CONTROL_CHARS) { "\\u%04x".format(it.value[0].code) }
        // Backslashes must be doubled before quotes are escaped. In the reverse order `a"b` would
        // become `a\\"b`, which ends the JSON string early.
        val escapedScreen = screen
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace(CONTROL_CHARS) { "\\u%04x".format(it.value[0].code) }

        val timestamp = currentTimestamp()

        val msg = buildString {
            append("""{""")
            append("\"type\":\"ui_tree\",")
            append("\"screen\":\"$escapedScreen\",")
            append("\"timestamp\":\"$timestamp\",")
            append("\"nodes_compact\":\"$escaped\"")

            append("}")
        }
        EmbedLogger.info("Serializer", "[UITreeSerializer] envelope ready: type=ui_tree screen=$screen totalChars=${msg.length} nodes_compactEscapedChars=${escaped.length}")
        return msg
    }
}
