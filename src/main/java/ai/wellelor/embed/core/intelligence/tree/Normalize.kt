package ai.wellelor.embed.core.intelligence.tree

private const val MAX_ANCESTOR_WALK = 256

/**
 * Iterative (explicit-stack) `normalize`. No recursion to scale with
 * tree depth. The keep/collapse rule:
 *
 *   keep = effective(node) || (subtree contains ≥ 2 kept descendants)
 *   chains collapse to the nearest kept ancestor (re-parenting).
 */
fun normalize(raw: List<RawNode>): List<NormalizedNode> {
    val n = raw.size
    if (n == 0) return emptyList()

    // ── children lists (old ids) ─────────────────────────────────────────────
    val children = ArrayList<ArrayList<Int>>(n)
    for (i in 0 until n) children.add(ArrayList())
    val roots = ArrayList<Int>()
    for (i in 0 until n) {
        val p = raw[i].parentIndex
        // A parent index outside 0 until n, or pointing at the node itself, makes the node a root
        // instead of failing.
        if (p !in 0 until n || p == i) roots.add(i) else children[p].add(i)
    }

    val roleOf = Array(n) { resolveRole(raw[it]) }
    val semantic = BooleanArray(n) { isEffective(raw[it], roleOf[it]) }

    // ── post-order accumulation of "kept descendants strictly below" ─────────
    // Compute a parent-before-child processing order (DFS pre-order), then
    // iterate it in reverse so every child is handled before its parent. This
    // is iterative and bounded by node count (no recursion-depth limit).
    val descendantKept = IntArray(n)
    val preOrder = ArrayList<Int>(n)
    run {
        val stack = ArrayDeque<Int>()
        for (r in roots.asReversed()) stack.addLast(r) // roots in-order
        val seen = HashSet<Int>()
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            // The seen set stops a node that is reached twice, or a parent cycle, from looping.
            // Nodes reachable only through a cycle with no root are never visited, so they are
            // never kept.
            if (!seen.add(i)) continue
            preOrder.add(i)
            val cs = children[i]
            for (k in cs.indices.reversed()) stack.addLast(cs[k])
        }
    }
    // Only valid once the reverse loop below has filled descendantKept for i.
    fun keepSelf(i: Int): Boolean = semantic[i] || descendantKept[i] >= 2
    for (k in preOrder.indices.reversed()) {
        val i = preOrder[k]
        var count = 0
        // Each child adds its own kept flag plus its kept count. For example, two effective leaf
        // children give 2, so a non-effective parent is kept as a group.
        for (c in children[i]) count += descendantKept[c] + (if (keepSelf(c)) 1 else 0)
        descendantKept[i] = count
    }

    // ── walk root→leaf, assign new indices to kept nodes ─────────────────────
    val order = ArrayList<Int>(n)            // old ids, DFS pre-order over kept nodes
    val newIdOf = HashMap<Int, Int>()         // old → new
    run {
        val stack = ArrayDeque<Int>()
        for (r in roots.asReversed()) stack.addLast(r)
        val visited = HashSet<Int>()
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            if (!visited.add(i)) continue
            if (keepSelf(i)) {
                newIdOf[i] = order.size
                order.add(i)
            }
            val cs = children[i]
            for (k in cs.indices.reversed()) stack.addLast(cs[k])
        }
    }

    // ── build NormBuilders for kept nodes, resolving re-parenting ────────────
    val builders = ArrayList<NormBuilder>(order.size)
    for (oldIdx in order) {
        val src = raw[oldIdx]
        // Re-parenting follows raw parent links past dropped nodes, so a kept node hangs off its
        // nearest kept ancestor.
        val parentOld = nearestKeptAncestor(oldIdx, raw, ::keepSelf)
        // A kept ancestor with no new id (never visited from a root) falls back to -1, which makes
        // this node a root.
        val parentNew = if (parentOld >= 0) (newIdOf[parentOld] ?: -1) else -1

        val role = roleOf[oldIdx]
        // Kept only because of its descendants, not on its own merit.
        val isGroup = !semantic[oldIdx]

        var display = displayText(src)
        // Truncating before normalising and tokenising keeps the tokens consistent with the stored
        // display text.
        display = truncate(display, K_MAX_TEXT_LEN)
        val displayNorm = normaliseForMatch(display)
        val displayTokens = tokenize(display)

        // on/off isn't settable on a whole group.
        val isOn = if (isGroup) false else src.selected == true
        val checked = if (isGroup) null else src.checked
        val secure = if (isGroup) false else src.secure
        val actions = wellKnownActions(src)

        // A group's own resolved role is replaced by GROUP.
        val storedRole: NodeRole = if (isGroup) NodeRole.GROUP else role

        builders += NormBuilder(
            rawId = src.rawId,
            nativeTag = src.nativeTag,
            role = storedRole,
            text = display,
            normalizedText = displayNorm,
            normalizedTokens = displayTokens,
            subtreeText = displayNorm, // accumulated below
            bounds = src.bounds,
            identifier = src.identifier,
            testID = src.testID,
            value = src.value,
            placeholder = src.placeholder,
            tappable = src.tappable,
            scrollable = src.scrollable,
            editable = src.editable,
            selected = isOn,
            checked = checked,
            secure = secure,
            actions = actions,
            layer = src.layer,
            overlayId = src.overlayId,
            parentIndex = parentNew,
            childIndices = emptyList(),     // wired below
            siblingIndex = 0,
            depth = 0,
        )
    }

    // Wire childIndices + parent membership.
    val childLists = Array(builders.size) { ArrayList<Int>() }
    for (i in builders.indices) {
        val p = builders[i].parentIndex
        if (p >= 0) childLists[p].add(i)
    }
    for (i in builders.indices) builders[i].childIndices = childLists[i]

    // siblingIndex + depth, computed iteratively in an order where every
    // parent precedes its children. Walk the kept-node slice in creation
    // order (which is a valid root→leaf order since `order` was DFS
    // pre-order), so a node's parent is always done before the node.
    fun childrenOf(p: Int): List<Int> = if (p >= 0) childLists[p] else builders.indices.filter { builders[it].parentIndex < 0 }
    // Creation order is valid here because a kept ancestor always precedes its kept descendants in
    // the pre-order.
    for (i in builders.indices) {
        val p = builders[i].parentIndex
        builders[i].siblingIndex = childrenOf(p).indexOf(i)
        builders[i].depth = if (p >= 0) builders[p].depth + 1 else 0
    }

    // ── bubble subtree text up (child text merged into ancestors) ────────────
    // Iterative: process parents in reverse creation order, so every child's
    // accumulated text is complete before it is appended, in sibling order.
    for (p in builders.indices.reversed()) {
        for (i in childLists[p]) {
            val childText = builders[i].subtreeText
            if (childText.isNotEmpty()) {
                val parentText = builders[p].subtreeText
                builders[p].subtreeText =
                    truncate(if (parentText.isEmpty()) childText else "$parentText $childText", K_SUBTREE_CAP)
            }
        }
    }

    // ── give a non-tappable node's identifier to its nearest tappable,
    //    identifier-less ancestor ──────────────────────────────────────────────
    for (i in builders.indices) {
        val b = builders[i]
        // Only an ancestor without an identifier is filled, so the first node in creation order
        // claims it and later ones skip it.
        val id = b.identifier ?: continue
        if (!b.tappable) {
            var p = b.parentIndex
            var guard = 0
            // The guard caps the walk at MAX_ANCESTOR_WALK steps.
            while (p >= 0 && guard++ < MAX_ANCESTOR_WALK) {
                val anc = builders[p]
                if (anc.tappable && anc.identifier == null) {
                    anc.identifier = id
                    break
                }
                p = anc.parentIndex
            }
        }
    }

    // ── lift the nearest upgradeable container ancestor of a control/input.
    //    A control inside an uninformative container (e.g. a switch inside
    //    a `row`) lifts that container to SETTING_ROW (or FORM_FIELD for an
    //    input). A scrollable ancestor stops the walk.
    for (i in builders.indices) {
        val role = builders[i].role
        val lift = when {
            role in CONTROL_ROLES -> NodeRole.SETTING_ROW
            role == NodeRole.INPUT_FIELD -> NodeRole.FORM_FIELD
            else -> null
        } ?: continue
        var p = builders[i].parentIndex
        var guard = 0
        while (p >= 0 && guard++ < MAX_ANCESTOR_WALK) {
            val anc = builders[p]
            // A scrollable ancestor ends the search without lifting anything above it.
            if (anc.scrollable) break
            if (anc.role in UPGRADEABLE_CONTAINER_ROLES) {
                anc.role = lift
                break
            }
            p = anc.parentIndex
        }
    }

    return builders.map { it.build() }
}

private fun nearestKeptAncestor(
    i: Int,
    raw: List<RawNode>,
    keepSelf: (Int) -> Boolean,
): Int {
    var p = raw[i].parentIndex
    var guard = 0
    val n = raw.size
    val seen = HashSet<Int>().apply { add(i) }
    // This stops at an out-of-range parent, a repeated index (a cycle) or MAX_ANCESTOR_WALK steps.
    // In each case it returns -1.
    while (p in 0 until n && guard++ < MAX_ANCESTOR_WALK && seen.add(p)) {
        if (keepSelf(p)) return p
        p = raw[p].parentIndex
    }
    return -1
}
