/*
 * Carries agent actions (activate, long-activate, focus, text entry, checking, value reads, hit
 * tests and scroller lookup) to an Android host. Each action first tries to resolve the NodeRef to
 * a live View through AndroidViewNodeRegistry. If no View resolves, it resolves a Compose
 * SemanticsNode through AndroidNodeRegistry and uses the node's semantics actions or properties.
 * Both lookups check the main looper and record a typed fault when called off it. Value reads and
 * hit tests walk the current compose tree through ComposeSemanticsAccess, starting from the weakly
 * held host View.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.exec.ActionDispatcher
import ai.wellelor.embed.core.intelligence.exec.DispatchCapability
import ai.wellelor.embed.core.intelligence.exec.DispatchOutcome
import ai.wellelor.embed.core.intelligence.exec.NodeRef
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.tree.CheckedState

import android.os.Looper
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString

import java.lang.ref.WeakReference

/**
 * Android Compose [ActionDispatcher]: a **preference-ordered affordance ladder** —
 * a live Android View rung first, then the Compose semantics actions of the resolved
 * node, and otherwise an honest typed decline — never a private field write or a
 * fabricated event.
 *
 * The host view is held `WeakReference` and **every dispatch is main-thread**
 * (Android Views are main-only), enforced by an explicit looper check that records a
 * typed fault rather than crashing.
 */
internal class AndroidActionDispatcher(hostView: View, private val density: Float) : ActionDispatcher {

    /**
     * The dispatcher does not keep the host View alive; every use calls get() and treats null as
     * stale, which gives NodeGone, false or null depending on the method.
     */
    private val hostRef = WeakReference(hostView)

    /**
     * Capability answers come entirely from AndroidDispatchPolicy; the dispatcher keeps no
     * per-capability state.
     */
    override fun supports(capability: DispatchCapability): Boolean = AndroidDispatchPolicy.supports(capability)

    /** Resolves `ref` → fresh `SemanticsNode` on the **main thread**; `null` if stale. */
    private fun resolve(ref: NodeRef): SemanticsNode? {
        // On a thread without a looper myLooper() is null, which also differs from the main
        // looper, so that thread counts as off-thread too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed("dispatch", "IllegalStateException", "called off the main thread"),
            )
            // Returning null makes dispatch report NodeGone, the same outcome as a stale ref.
            return null
        }
        // The registry gets both rawId and generation and decides staleness; null means the ref no
        // longer resolves.
        return AndroidNodeRegistry.resolve(ref.rawId, ref.generation)
    }

    /**
     * Resolves `ref` to a **live Android View** through [AndroidViewNodeRegistry] on the
     * main thread. `null` off-thread (recorded as a typed fault) or when the ref is stale.
     */
    private fun resolveView(ref: NodeRef): View? {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed("dispatch", "IllegalStateException", "called off the main thread"),
            )
            return null
        }
        // Same staleness rule as resolve, but against the View registry; a ref can resolve here,
        // in the Compose registry, or in neither.
        return AndroidViewNodeRegistry.resolve(ref.rawId, ref.generation)
    }

    /**
     * Runs a View action on the live View `ref` resolves to and projects its result into
     * the canonical outcome: `true` → Ok, `false`/`null` → Declined. A host throw is
     * recorded as a typed fault and reported as Failed. `null` when the ref did not
     * resolve to a live View, so the caller can fall to the next rung.
     */
    private fun viewRung(
        ref: NodeRef,
        operation: String,
        invoke: (View) -> Boolean?,
    ): DispatchOutcome? {
        // Null here, rather than an outcome, means "no live View", so the caller's elvis chain
        // moves on to the Compose rung; a resolved View that refuses stops the chain with
        // Declined.
        val view = resolveView(ref) ?: return null
        return try {
            // A null from invoke is how a rung says the View lacks the capability, for example not
            // clickable, and it maps to Declined just like false.
            when (invoke(view)) {
                true -> DispatchOutcome.Ok
                false, null -> DispatchOutcome.Declined
            }
        } catch (t: Throwable) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed(operation, t::class.simpleName ?: "Throwable", "host handler threw"),
            )
            // simpleName is null for anonymous classes, hence the "Throwable" fallback in both the
            // fault and the outcome.
            DispatchOutcome.Failed(t::class.simpleName ?: "Throwable")
        }
    }

    /**
     * Compose rung. Unlike viewRung it never returns null: a failed resolve is the terminal
     * NodeGone, so it always comes last in a chain.
     */
    private fun dispatch(
        ref: NodeRef,
        operation: String,
        invoke: (SemanticsNode) -> Boolean?,
    ): DispatchOutcome {
        val node = resolve(ref) ?: return DispatchOutcome.NodeGone
        // Host/framework semantics handlers can throw; the throw is recorded as a typed
        // fault and reported as a Failed outcome.
        return try {
            // A missing semantics action gives null through the safe calls and is reported as
            // Declined, not Unsupported.
            when (invoke(node)) {
                true -> DispatchOutcome.Ok
                false, null -> DispatchOutcome.Declined
            }
        } catch (t: Throwable) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed(operation, t::class.simpleName ?: "Throwable", "host handler threw"),
            )
            DispatchOutcome.Failed(t::class.simpleName ?: "Throwable")
        }
    }

    // ── View rung ────────────────────────────────────────────────────────────────────
    // `performClick` is `true` only when the View's click listener actually handled it,
    // so the rung is only claimed when it handled (→ Ok); a View lacking the capability
    // (e.g. not clickable) DECLINES. `performAccessibilityAction` returns `true` when handled.

    override fun activate(ref: NodeRef): DispatchOutcome {
        // View rung first: a clickable live View performs a real click. Without a live View
        // the Compose OnClick semantics action is used.
        return viewRung(ref, "activate") { v ->
            if (v.isClickable) v.performClick() else null
        } ?: dispatch(ref, "activate") { node -> node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() }
    }

    /**
     * Routes a **long-activate**: the View rung performs a real long-click on a
     * long-clickable live View; without a live View the route reports `Unsupported` —
     * never a fabricated gesture.
     */
    fun longActivate(ref: NodeRef): DispatchOutcome =
        viewRung(ref, "longActivate") { v ->
            if (v.isLongClickable) v.performLongClick() else null
        } ?: DispatchOutcome.Unsupported

    /**
     * The live View path returns on every branch, so the Compose path below runs only when no View
     * resolves.
     */
    override fun accessibilityActivate(ref: NodeRef): DispatchOutcome {
        val view = resolveView(ref)
        if (view != null) {
            return try {
                // ACTION_CLICK goes through the View's own accessibility handling, not its click
                // listener directly; false means the View did not handle it.
                if (view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)) {
                    DispatchOutcome.Ok
                } else {
                    DispatchOutcome.Declined
                }
            } catch (t: Throwable) {
                SubstrateFaultRecorder.record(
                    SubstrateFault.TypedAccessFailed(
                        "accessibilityActivate",
                        t::class.simpleName ?: "Throwable",
                        "host handler threw",
                    ),
                )
                DispatchOutcome.Failed(t::class.simpleName ?: "Throwable")
            }
        }
        // Deliver the click as an accessibility `performAction` through the compose root's
        // node provider (falling back to the host view). A stale ref or host reports
        // NodeGone; no provider reports Unsupported — never a fabricated success.
        val node = resolve(ref) ?: return DispatchOutcome.NodeGone
        // The host is needed to find the compose root that owns the node provider; a collected
        // host is reported like a stale node.
        val host = hostRef.get() ?: return DispatchOutcome.NodeGone
        return try {
            // When no compose root is found, the host itself is asked for a provider; if it has
            // none, the result is Unsupported.
            val composeRoot = ComposeSemanticsAccess.findComposeRoot(host) ?: host
            val provider = composeRoot.accessibilityNodeProvider ?: return DispatchOutcome.Unsupported
            // The semantics node id is passed as the provider's virtual view id.
            if (provider.performAction(node.id, AccessibilityNodeInfo.ACTION_CLICK, null)) {
                DispatchOutcome.Ok
            } else {
                DispatchOutcome.Declined
            }
        } catch (t: Throwable) {
            DispatchOutcome.Failed(t::class.simpleName ?: "Throwable")
        }
    }

    override fun sendControlActions(ref: NodeRef): DispatchOutcome =
        // Not supported on Android; declines without a recorder write.
        DispatchOutcome.Unsupported

    /**
     * requestFocus() returns false when the View could not take focus, which becomes Declined; a
     * non-focusable View also declines.
     */
    override fun requestFocus(ref: NodeRef): DispatchOutcome {
        // View rung: a focusable live View requests real platform focus; without a live View
        // the Compose RequestFocus semantics action is used.
        return viewRung(ref, "requestFocus") { v ->
            if (v.isFocusable) v.requestFocus() else null
        } ?: dispatch(ref, "requestFocus") { node -> node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke() }
    }

    override fun setText(ref: NodeRef, text: String): DispatchOutcome {
        // View rung: a live EditText takes the value through `setText`, cursor at end.
        // A non-text View declines. Without a live View the Compose SetText semantics
        // action receives the full replacement string.
        return viewRung(ref, "setText") { v ->
            (v as? EditText)?.let {
                // Replaces the whole content, matching the full-replacement semantics of the
                // Compose SetText rung.
                it.setText(text)
                // Puts the cursor after the last character; for "abc" the selection goes to 3, and
                // null text gives 0.
                it.setSelection(it.text?.length ?: 0)
                // The rung reports Ok whenever the View is an EditText, without reading the text
                // back.
                true
            }
        } ?: dispatch(ref, "setText") { node ->
            node.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text))
        }
    }

    override fun readValue(ref: NodeRef): String? {
        // Runs before either lookup, so both the View path and the Compose path are covered.
        assertOnMainThread("readValue")
        // A live View value is read through its text. Otherwise the node is re-read fresh
        // from the live compose tree, preferring EditableText and falling back to the
        // concatenated Text. Stale/no value → null. Secure fields stay redacted.
        val view = resolveView(ref)
        if (view != null) {
            // A live View that is not a TextView has no readable value, and the Compose path is
            // not tried for it.
            val field = view as? TextView ?: return null
            if (isSecureField(field)) return null // secrets stay redacted.
            // Empty text reads as null, so an empty field and a field with no value look the same
            // to callers.
            return field.text?.toString()?.takeIf { it.isNotEmpty() }
        }
        val node = resolve(ref) ?: return null
        // The registry's node is looked up again by id on the current owner so its config is
        // current; if that walk finds nothing, the resolved node is used.
        val live = liveNodeById(node.id) ?: node // re-walk; fall back to cached if un-walkable.
        if (SemanticsProperties.Password in live.config) return null // secrets stay redacted.
        return try {
            // An EditableText value is returned as is, even when empty; only the joined Text
            // fallback maps empty to null. For example, Text segments "Hello" and " world" join to
            // "Hello world".
            live.config.getOrNull(SemanticsProperties.EditableText)?.text
                ?: live.config.getOrNull(SemanticsProperties.Text)?.joinToString(separator = "") { it.text }
                    ?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /** Fresh `SemanticsNode` for `id` on the CURRENT compose owner, or null. */
    private fun liveNodeById(id: Int): SemanticsNode? = try {
        // All compose roots reachable from the host are searched, so a node living in a second
        // root is still found; a collected host gives null.
        hostRef.get()?.let { host ->
            // Search every compose root reachable from the host; first hit wins.
            ComposeSemanticsAccess.allComposeRoots(host).firstNotNullOfOrNull { composeRoot ->
                ComposeSemanticsAccess.semanticsOwnerOf(composeRoot)?.let { owner ->
                    ComposeSemanticsAccess.allNodes(owner).firstOrNull { it.id == id }
                }
            }
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Occlusion test at the point `(x, y)`: among the nodes whose bounds contain the point,
     * the deepest one (the last at that depth) wins. The target is hit-testable when the
     * winner is the target itself, one of its descendants or one of its ancestors; an
     * unrelated winner occludes it.
     */
    override fun isHitTestable(ref: NodeRef, x: Float, y: Float): Boolean {
        assertOnMainThread("isHitTestable")
        // Live View first: the deepest visible View containing the point wins; the target is
        // hit-testable when that View is the target, inside it, or one of its ancestors.
        resolveView(ref)?.let { target ->
            val host = hostRef.get() ?: return false // stale anchor aborts, never fabricates.
            return try {
                // Positions are measured from the content root, the same origin that
                // viewContainsPoint subtracts, so the walk and the point share one coordinate
                // space.
                val contentRoot = ComposeSemanticsAccess.hostContentRootOf(host)
                // Only the View is kept; the depth in the pair matters only inside the recursive
                // walk.
                val deepest = deepestViewAt(contentRoot, x, y, depth = 0)?.first
                when {
                    // Any View that contains the point and is deeper than an ancestor would
                    // replace it, so an ancestor wins only when the point misses the target's own
                    // visible bounds; that case still reports true.
                    deepest != null ->
                        deepest === target ||
                        isViewDescendantOf(deepest, ancestor = target) ||
                        isViewDescendantOf(target, ancestor = deepest)
                    else -> false // no visible View contains the point.
                }
            } catch (_: Throwable) {
                false
            }
        }
        val node = resolve(ref) ?: return false
        val host = hostRef.get() ?: return false // stale anchor aborts, never fabricates.
        return try {
            // Only the first compose root found from the host is examined here, while liveNodeById
            // searches every root.
            val composeRoot = ComposeSemanticsAccess.findComposeRoot(host) ?: return false
            val owner = ComposeSemanticsAccess.semanticsOwnerOf(composeRoot) ?: return false
            val nodes = ComposeSemanticsAccess.allNodes(owner)

            // Both the point and the node bounds are in dp; containsPoint converts the node's
            // pixel bounds.
            val covering = nodes.filter { containsPoint(it, x, y) }
            if (covering.isEmpty()) return false

            // The winning covering node is the deepest one, the last among equals. The target
            // is hit when the winner is the target, a descendant of it, or an ancestor of it.
            val deepestDepth = covering.maxOf { depthOf(it) }
            // Example: covering nodes at depths 0, 1, 2, 2 give deepestDepth 2, and the winner is
            // the later depth-2 node in allNodes order.
            val winner = covering.last { depthOf(it) == deepestDepth }
            // Comparison is by id, so a freshly walked node matches the registry's node with the
            // same id.
            winner.id == node.id || isDescendantOf(winner, node.id) || isDescendantOf(node, winner.id)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * LIVE-VIEW deepest-visible hit: the visible View whose bounds contain the window-local dp
     * point at the greatest depth; at equal depth the later child wins. Walks only `VISIBLE`
     * subtrees and carries the candidate's depth alongside. Returns `null` when the given View
     * is not visible or does not contain the point. Depth-capped so a pathological host can't
     * loop.
     */
    private fun deepestViewAt(
        view: View,
        xDp: Float,
        yDp: Float,
        depth: Int,
    ): Pair<View, Int>? {
        // The cap bounds recursion at 257 levels; anything deeper is treated as containing
        // nothing.
        if (depth > 256) return null
        if (view.visibility != View.VISIBLE) return null
        // The SDK's own overlay covers the host but is not part of it.
        if (ComposeSemanticsAccess.isSdkFurnitureView(view)) return null
        // A child lying outside its parent's bounds is never reached, because the parent returns
        // null before its children are visited.
        if (!viewContainsPoint(view, xDp, yDp)) return null

        // The View itself is the candidate until a child beats it; a hit child carries at least
        // depth + 1, so any child hit always replaces its parent.
        var best = view to depth
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i) ?: continue
                val hit = deepestViewAt(child, xDp, yDp, depth + 1)
                // `>=` lets a later sibling, or the child's own deeper result, beat an earlier
                // candidate at the same depth.
                if (hit != null && hit.second >= best.second) best = hit
            }
        }
        return best
    }

    /**
     * Whether the View's bounds contain the window-local-dp point `(x, y)`. The View's
     * on-screen position is taken relative to the content-root origin and converted from
     * pixels to dp. A zero-sized View contains nothing.
     */
    private fun viewContainsPoint(view: View, xDp: Float, yDp: Float): Boolean {
        // Checked before measuring, so collapsed Views never win a hit even when the point lies on
        // their position.
        if (view.width == 0 || view.height == 0) return false
        val loc = IntArray(2)
        // getLocationOnScreen gives screen pixels; subtracting the content origin makes them
        // content-root-local. Example: location (300, 600), origin (0, 150) and density 3 give
        // left 100dp and top 150dp.
        view.getLocationOnScreen(loc)
        val origin = ComposeSemanticsAccess.contentOriginPx(view)
        val left = AndroidUnits.pxToDp((loc[0] - origin[0]).toFloat(), density)
        val top = AndroidUnits.pxToDp((loc[1] - origin[1]).toFloat(), density)
        val right = left + AndroidUnits.pxToDp(view.width.toFloat(), density)
        val bottom = top + AndroidUnits.pxToDp(view.height.toFloat(), density)
        // Edges are inclusive, so a point on a border shared by two siblings hits both, and the
        // later one wins in deepestViewAt.
        return xDp >= left && xDp <= right && yDp >= top && yDp <= bottom
    }

    /**
     * True when `view` is a (transitive) descendant of `ancestor` in the VIEW tree — its
     * parent chain reaches `ancestor`. Runaway guarded by a finite hop cap.
     */
    private fun isViewDescendantOf(view: View, ancestor: View): Boolean {
        var p: ViewParent? = view.parent
        var guard = 0
        // The post-increment allows at most 256 parent hops before the walk gives up and returns
        // false.
        while (p != null && guard++ < 256) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    /** Inclusive containment of the window-local-dp point `(x, y)` in `node`'s root rect. */
    private fun containsPoint(node: SemanticsNode, xDp: Float, yDp: Float): Boolean {
        // boundsInRoot is in pixels, so every edge is converted with the same density as the
        // point.
        val r = node.boundsInRoot
        val left = AndroidUnits.pxToDp(r.left, density)
        val top = AndroidUnits.pxToDp(r.top, density)
        val right = AndroidUnits.pxToDp(r.right, density)
        val bottom = AndroidUnits.pxToDp(r.bottom, density)
        return xDp >= left && xDp <= right && yDp >= top && yDp <= bottom
    }

    /** Number of ancestors up the (finite) semantics tree. */
    private fun depthOf(node: SemanticsNode): Int {
        var d = 0
        var p = node.parent
        // The cap keeps the depth at 256 or less even if the parent chain is longer.
        while (p != null && d < 256) { d++; p = p.parent }
        return d
    }

    /** Whether `node` has `ancestorId` somewhere up its (finite) parent chain. */
    private fun isDescendantOf(node: SemanticsNode, ancestorId: Int): Boolean {
        var p = node.parent
        var guard = 0
        while (p != null && guard++ < 256) {
            if (p.id == ancestorId) return true
            p = p.parent
        }
        return false
    }

    // ── View rung: check via a Checkable View ───────────────────────────────────────
    // A live `Checkable` View toggles via a real click when not already at the desired
    // state, and the result is whether it now holds that state. A non-checkable View
    // declines; a mixed request, or no live View, is Unsupported.
    override fun setChecked(ref: NodeRef, state: CheckedState): DispatchOutcome {
        // Only TRUE and FALSE map to a target state; MIXED returns before any View is resolved.
        val desired = when (state) {
            CheckedState.TRUE -> true
            CheckedState.FALSE -> false
            CheckedState.MIXED -> return DispatchOutcome.Unsupported
        }
        return viewRung(ref, "setChecked") { v ->
            (v as? Checkable)?.let { c ->
                if (c.isChecked != desired) v.performClick()
                // The state is read again after the click. A listener that does not toggle gives
                // false and Declined, and a View already in the desired state gets no click and
                // gives Ok.
                c.isChecked == desired
            }
        } ?: DispatchOutcome.Unsupported
    }

    /**
     * Whether `field` is a secure text field — the redaction gate for [readValue].
     * Covers the password / visible-password / web-password / number-password input
     * types AND a password transformation, so a secret never leaks into a read.
     */
    private fun isSecureField(field: TextView): Boolean {
        // inputType packs class and variation bits; the variation's meaning depends on the class,
        // so each password variation is only compared under its own class.
        val classMask = field.inputType and InputType.TYPE_MASK_CLASS
        val variation = field.inputType and InputType.TYPE_MASK_VARIATION
        val explicitlySecure =
            classMask == InputType.TYPE_CLASS_TEXT && (
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                )
        val numericPassword =
            classMask == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Catches fields whose input type says nothing about passwords but whose displayed text is
        // masked.
        val transformed = field.transformationMethod is PasswordTransformationMethod
        return explicitlySecure || numericPassword || transformed
    }

    override fun scrollerFor(ref: NodeRef?, axis: ScrollAxis): Scroller? {
        // Without the host there is no scroller at all, even for a ref that names a live View.
        val host = hostRef.get() ?: return null
        // A null ref skips the lookup, so scoping starts from the host with no node.
        val node = ref?.let { resolve(it) }
        // When the ref names no compose node but a live View, that View is the exact scrolling
        // target if it can scroll on `axis`; otherwise scoping starts from the host.
        val exact = if (node == null && ref != null) {
            // Tried only when the ref names no compose node; the factory may still return null,
            // for example when the View cannot scroll on this axis.
            resolveView(ref)?.let { AndroidScrollerFactory.scrollerForExactView(it, axis, density) }
        } else {
            null
        }
        // The exact View scroller wins; otherwise the factory scopes from the host and the compose
        // node, if any.
        return exact ?: AndroidScrollerFactory.scrollerFor(host, node, axis, density)
    }
}
