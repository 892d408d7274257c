/*
 * Runs one pass over the node list and checks each node on its own, except that parentIndex is
 * compared with the list size and the node's position. Every failed check appends a Violation
 * rather than stopping, so one node can yield several entries, ordered by node index and then by
 * the order the checks run. An empty list gives an empty result.
 */
package ai.wellelor.embed.core.intelligence.tree

/**
 * Contract checks on a [RawNode] list:
 *
 *  - `bounds` zero-rect rule (fabricated `Rect(0,0,0,0)` is an error)
 *  - empty-string-where-optional-string-expected
 *  - `parentIndex` range and pre-order precondition (`parentIndex < own index`)
 *  - `secure` block (a secure field with a non-null `value`
 *    must be redacted to null)
 */
object RawNodeValidator {

    enum class ViolationKind {
        FABRICATED_ZERO_BOUNDS,
        EMPTY_STRING_OPTIONAL,
        PARENT_OUT_OF_RANGE,
        NON_PRE_ORDER_PARENT,
        SECURE_VALUE_PRESENT,
    }

    /**
     * index is the node's position in the input list, not its rawId.
     */
    data class Violation(
        val index: Int,
        val kind: ViolationKind,
        val detail: String,
    )

    fun validateRawNodes(nodes: List<RawNode>): List<Violation> {
        val out = mutableListOf<Violation>()
        nodes.forEachIndexed { idx, raw ->
            raw.bounds?.let { b ->
                if (b.left == 0f && b.top == 0f && b.right == 0f && b.bottom == 0f) {
                    out += Violation(
                        index = idx,
                        kind = ViolationKind.FABRICATED_ZERO_BOUNDS,
                        detail = "bounds is a zero rect; unmeasurable must be null",
                    )
                }
            }
            // A null field passes; each field that is present but empty is reported once.
            listOf(
                "testID" to raw.testID,
                "identifier" to raw.identifier,
                "accessibilityLabel" to raw.accessibilityLabel,
                "accessibilityRole" to raw.accessibilityRole,
                "text" to raw.text,
                "value" to raw.value,
                "placeholder" to raw.placeholder,
            ).forEach { (name, v) ->
                if (v != null && v.isEmpty()) {
                    out += Violation(
                        index = idx,
                        kind = ViolationKind.EMPTY_STRING_OPTIONAL,
                        detail = "$name is \"\"; absent must be null",
                    )
                }
            }
            // The range check runs first, and the else-if skips the order check, so a bad index
            // gets one violation. With three nodes the allowed range is -1 to 2. Node 1 with
            // parentIndex 1 or 2 fails as non-pre-order, and node 0 can only pass with -1.
            if (raw.parentIndex < -1 || raw.parentIndex >= nodes.size) {
                out += Violation(
                    index = idx,
                    kind = ViolationKind.PARENT_OUT_OF_RANGE,
                    detail = "parentIndex ${raw.parentIndex} outside [-1, ${nodes.size - 1}]",
                )
            } else if (raw.parentIndex >= idx) {
                out += Violation(
                    index = idx,
                    kind = ViolationKind.NON_PRE_ORDER_PARENT,
                    detail = "parentIndex ${raw.parentIndex} >= own index $idx; list must be pre-order",
                )
            }
            // A secure field must not carry a value.
            if (raw.secure && raw.value != null) {
                out += Violation(
                    index = idx,
                    kind = ViolationKind.SECURE_VALUE_PRESENT,
                    detail = "secure field carries a value; must be redacted to null",
                )
            }
        }
        /**
         * Empty when every node passes.
         */
        return out
    }
}
