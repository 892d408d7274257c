package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.EmbedOverlayRegistry
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.getAllSemanticsNodes
import java.lang.reflect.Field

/**
 * Compose semantics access: typed through [ViewRootForTest], otherwise through a
 * single reflective read of the internal `AndroidComposeView.semanticsOwner` field,
 * cached once. Failed reads are recorded as substrate faults and yield null or an
 * empty result.
 */
internal object ComposeSemanticsAccess {

    private const val ANDROID_COMPOSE_VIEW = "androidx.compose.ui.platform.AndroidComposeView"
    // Matched by qualified class name.
    private const val EMBED_OVERLAY_VIEW = "ai.wellelor.embed.android.EmbedOverlayView"

    private var semanticsOwnerField: Field? = null

    /** SDK-owned when the view itself is SDK furniture, or SDK furniture is found in its
     *  ancestor chain (walk bounded by [MAX_ANCESTOR_WALK]). */
    fun isSdkOwnedRoot(view: View): Boolean {
        if (isSdkFurnitureView(view)) return true
        var parent = view.parent
        var depth = 0
        while (parent != null && depth++ < MAX_ANCESTOR_WALK) {
            if (parent is View && isSdkFurnitureView(parent)) return true
            parent = parent.parent
        }
        return false
    }

    /** A view that IS an SDK-owned surface: the [EmbedOverlayHost] identity mark or the
     *  exact overlay class (by qualified name). */
    fun isSdkFurnitureView(view: View): Boolean =
        view.javaClass.name == EMBED_OVERLAY_VIEW || EmbedOverlayHost.isSdkOwned(view)

    /**
     * Walk up from any [view] in a window to the nearest Compose host
     * ([ViewRootForTest] or the internal `AndroidComposeView`). Returns null on a
     * pure View hierarchy.
     */
    fun findComposeRoot(view: View): View? {
        if (view is ViewRootForTest || view.javaClass.name == ANDROID_COMPOSE_VIEW) return view
        var parent: ViewParent? = view.parent
        while (parent != null) {
            if (parent is View && (parent is ViewRootForTest || parent.javaClass.name == ANDROID_COMPOSE_VIEW)) {
                return parent
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * Every Compose host under the host's content root and under every window root,
     * skipping SDK-owned surfaces. When none is found, falls back to [hostView]'s own
     * Compose root unless that root is SDK-owned.
     */
    fun allComposeRoots(hostView: View): List<View> {
        val roots = LinkedHashSet<View>()
        collectComposeRootsDown(hostContentRootOf(hostView), roots)
        for (window in windowRootViews()) {
            collectComposeRootsDown(window, roots)
        }
        if (roots.isEmpty()) {
            findComposeRoot(hostView)?.takeIf { !isSdkOwnedRoot(it) }?.let { roots.add(it) }
        }
        return roots.toList()
    }

    /**
     * The host window's content view. Order: the registry's base content root, then the
     * live Activity's content child (`android.R.id.content`), then the root view's
     * content child, then the root view itself.
     */
    fun hostContentRootOf(view: View): View {
        EmbedOverlayRegistry.baseContentRoot()?.let { return it }
        activityOf(view)
            ?.takeIf { !it.isDestroyed && !it.isFinishing }
            ?.window
            ?.decorView
            ?.findViewById<ViewGroup>(android.R.id.content)
            ?.let { return it }
        return view.rootView.findViewById<ViewGroup>(android.R.id.content) ?: view.rootView
    }

    /** The Activity behind [view]'s context, unwrapping [ContextWrapper]s (bounded walk). */
    fun activityOf(view: View): Activity? {
        var ctx: Context? = view.context
        var depth = 0
        while (ctx != null && depth++ < MAX_ANCESTOR_WALK) {
            if (ctx is Activity) return ctx
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return null
    }

    /** Screen location `[x, y]` of the host content root. */
    fun contentOriginPx(view: View): IntArray {
        val out = IntArray(2)
        hostContentRootOf(view).getLocationOnScreen(out)
        return out
    }

    /** The Compose roots within [view]'s subtree, skipping SDK-owned surfaces. */
    fun composeRootsIn(view: View): List<View> {
        val out = LinkedHashSet<View>()
        collectComposeRootsDown(view, out)
        return out.toList()
    }

    /** [hostView]'s own Compose root, unless it is SDK-owned. */
    fun lastResortRoot(hostView: View): View? =
        findComposeRoot(hostView)?.takeIf { !isSdkOwnedRoot(it) }

    private const val MAX_ANCESTOR_WALK = 64

    /** Depth-first collection of Compose hosts; SDK-owned subtrees are not descended. */
    private fun collectComposeRootsDown(view: View, out: MutableSet<View>, depth: Int = 0) {
        if (depth > MAX_ANCESTOR_WALK) return
        if (view.javaClass.name == EMBED_OVERLAY_VIEW || EmbedOverlayHost.isSdkOwned(view)) return
        if (view is ViewRootForTest || view.javaClass.name == ANDROID_COMPOSE_VIEW) {
            out.add(view)
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collectComposeRootsDown(view.getChildAt(i), out, depth + 1)
        }
    }

    /**
     * Best-effort root views of all windows, read reflectively from `WindowManagerGlobal`
     * (`getRootViews`, else the `mViews` field). A refused access records
     * [SubstrateFault.TypedAccessFailed] and yields an empty list.
     */
    fun windowRootViews(): List<View> {
        val cls = try {
            Class.forName("android.view.WindowManagerGlobal")
        } catch (t: Throwable) {
            recordWindowSweepFault("WindowManagerGlobal.getInstance", t)
            return emptyList()
        }
        val instance = try {
            cls.getMethod("getInstance").invoke(null)
        } catch (t: Throwable) {
            recordWindowSweepFault("WindowManagerGlobal.getInstance", t)
            return emptyList()
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            cls.getMethod("getRootViews").invoke(instance) as? List<View> ?: emptyList()
        } catch (t: Throwable) {
            try {
                val field = cls.getDeclaredField("mViews").also { it.isAccessible = true }
                @Suppress("UNCHECKED_CAST")
                field.get(instance) as? List<View> ?: emptyList()
            } catch (fieldError: Throwable) {
                recordWindowSweepFault("WindowManagerGlobal.mViews", fieldError)
                emptyList()
            }
        }
    }

    private var windowSweepFaultRecorded = false

    /** Record the whole-window sweep's typed failure only once per process. */
    private fun recordWindowSweepFault(op: String, t: Throwable) {
        if (windowSweepFaultRecorded) return
        windowSweepFaultRecorded = true
        SubstrateFaultRecorder.record(
            SubstrateFault.TypedAccessFailed(op, t::class.simpleName ?: "Throwable", t.message ?: "no message"),
        )
    }

    /**
     * The root's [SemanticsOwner]: typed for [ViewRootForTest], otherwise the single
     * cached field read. Null means the internal field was not reachable or was null.
     */
    fun semanticsOwnerOf(view: View): SemanticsOwner? {
        if (view is ViewRootForTest) return view.semanticsOwner
        return runCatching {
            val field = semanticsOwnerField ?: view.javaClass
                .getDeclaredField("semanticsOwner")
                .also { it.isAccessible = true }
                .also { semanticsOwnerField = it }
            field.get(view) as? SemanticsOwner
        }.fold(
            onSuccess = { owner ->
                // Field present but null: recorded as a substrate fault.
                if (owner == null) {
                    SubstrateFaultRecorder.record(SubstrateFault.SemanticsOwnerUnreachable(view.javaClass.simpleName, "field present but null"))
                }
                owner
            },
            onFailure = { t ->
                SubstrateFaultRecorder.record(
                    SubstrateFault.SemanticsOwnerUnreachable(view.javaClass.simpleName, "${t::class.simpleName}: ${t.message}"),
                )
                null
            },
        )
    }

    /** Every semantics node in the tree. Empty (and a recorded fault) only when the tree read
     *  itself throws; an empty tree with no throw is returned as is. */
    fun allNodes(owner: SemanticsOwner): List<SemanticsNode> =
        runCatching { owner.getAllSemanticsNodes(false, true) }
            .getOrElse { t ->
                SubstrateFaultRecorder.record(
                    SubstrateFault.TypedAccessFailed("getAllSemanticsNodes", t::class.simpleName ?: "Throwable", t.message ?: "no message"),
                )
                emptyList()
            }

    /**
     * Probe of the frame's semantics availability for [SubstrateProbe]: whether a
     * non-SDK Compose host exists, whether it is typed-reachable, and its node count.
     * A missing host and an empty mounted tree are recorded as faults.
     */
    fun probe(view: View): SubstrateProbe {
        val composeHost = findComposeRoot(view)?.takeIf { !isSdkOwnedRoot(it) }
        if (composeHost == null) {
            SubstrateFaultRecorder.record(
                SubstrateFault.NotComposeHost(view.javaClass.simpleName),
            )
            return SubstrateProbe(viewRootForTestReachable = false, semanticsNodeCount = 0, isComposeHost = false)
        }
        val typed = composeHost is ViewRootForTest
        val owner = semanticsOwnerOf(composeHost)
        val nodeCount = owner?.let { allNodes(it).size } ?: 0
        // A mounted owner whose tree read empty is recorded so the discrepancy is never silent.
        if (owner != null && nodeCount == 0) {
            SubstrateFaultRecorder.record(SubstrateFault.EmptySemanticsTree)
        }
        return SubstrateProbe(viewRootForTestReachable = typed, semanticsNodeCount = nodeCount, isComposeHost = true)
    }
}
