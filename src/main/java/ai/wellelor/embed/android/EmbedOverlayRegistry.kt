package ai.wellelor.embed.android

import android.app.Activity
import android.view.ViewGroup
import java.lang.ref.WeakReference

/**
 * Process-wide registry of the active [EmbedOverlayView], its base content root and the
 * dialog window roots opened over it.
 */
object EmbedOverlayRegistry {
    private var overlayRef: WeakReference<EmbedOverlayView>? = null

    /** Held weakly, like the overlay and the dialog roots. */
    private var baseRootRef: WeakReference<ViewGroup>? = null

    /**
     * Replaces any earlier overlay and base root; the dialog stack is left as is.
     */
    fun register(overlay: EmbedOverlayView, baseContentRoot: ViewGroup) {
        overlayRef = WeakReference(overlay)
        baseRootRef = WeakReference(baseContentRoot)
    }

    /** Dialog window roots in the order they were pushed, each tied to the Activity that opened it. */
    private val dialogStack = mutableListOf<DialogWindowEntry>()

    fun pushDialog(root: ViewGroup, owner: Activity): Boolean {
        purgeDeadDialogs()
        // Match by identity, so each root sits in the stack once; a repeat push returns false and
        // keeps the original order and owner.
        if (dialogStack.any { it.root === root }) return false
        dialogStack += DialogWindowEntry(root, owner)
        return true
    }

    /** Also drops entries whose root is gone. */
    fun popDialog(root: ViewGroup) {
        // Dialogs whose owner Activity was collected but whose root is still reachable stay until
        // the next push or dialogs() call.
        dialogStack.removeAll { it.root === root || it.root == null }
    }

    fun dialogs(): List<ViewGroup> {
        purgeDeadDialogs()
        return dialogStack.mapNotNull { it.root }
    }

    /** Evict dialogs that do not belong to [incoming]. */
    fun retainDialogsOf(incoming: Activity) {
        // A collected owner is null, which never matches incoming, so those entries are dropped
        // too.
        dialogStack.removeAll { it.owner !== incoming }
    }

    private fun purgeDeadDialogs() {
        dialogStack.removeAll { it.root == null || it.owner == null }
    }

    private class DialogWindowEntry(root: ViewGroup, owner: Activity) {
        private val rootRef = WeakReference(root)
        private val ownerRef = WeakReference(owner)
        val root: ViewGroup? get() = rootRef.get()
        val owner: Activity? get() = ownerRef.get()
    }

    fun overlay(): EmbedOverlayView? = overlayRef?.get()
    fun baseContentRoot(): ViewGroup? = baseRootRef?.get()
    fun clear() {
        overlayRef = null
        baseRootRef = null
        dialogStack.clear()
    }
}
