/*
 * Lists the host activity's other visible window roots, numbers them by position, and classifies
 * each by kind and source. enumerate drives the pass: it filters candidate roots, builds a
 * window-token table so each overlay can find its parent, then picks a content root and host id
 * name for each before logging a summary. The helpers are depth-limited depth-first scans, and a
 * resource-name lookup that throws counts as no match.
 */
package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.intelligence.tree.OverlayMeta
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Finds sibling overlay windows that belong to the host activity: window roots other than the
 * activity's own decor view (dialogs, popups, sheets, menus, toasts), each classified by kind and
 * source and numbered for this pass.
 */
object AndroidOverlayWindows {

  /**
   * One host-owned sibling overlay window. [contentRoot] is the structural root to take snapshots
   * from (the window's `content` panel when present, otherwise the window root). [meta] describes
   * it for the tree walker and the wire.
   */
  data class Found(val contentRoot: View, val meta: OverlayMeta)

  /**
   * Returns an empty list when hostView has no activity or no roots pass the filter. Ids are
   * 1-based in candidate order and only mean something within one call.
   */
  fun enumerate(hostView: View): List<Found> {
    val activity = ComposeSemanticsAccess.activityOf(hostView) ?: return emptyList()
    val baseDecor = activity.window?.decorView
    // Sibling roots belonging to this activity, excluding the base window, SDK-owned overlays,
    // invisible roots and roots not attached to a window.
    val candidates = ComposeSemanticsAccess.windowRootViews().filter { v ->
      v !== baseDecor && v.isAttachedToWindow && v.visibility == View.VISIBLE &&
        ComposeSemanticsAccess.activityOf(v) === activity &&
        !ComposeSemanticsAccess.isSdkOwnedRoot(v)
    }
    if (candidates.isEmpty()) return emptyList()

    // Overlay ids are positional over `candidates` (index + 1); the token→id table lets each
    // window resolve its parent overlay.
    val idByToken = HashMap<IBinder, Int>()
    /**
     * Roots without a window token stay out of the table, so windows pointing at them get parent
     * 0. If two roots share a token, the later index wins.
     */
    candidates.forEachIndexed { i, v -> v.windowToken?.let { idByToken[it] = i + 1 } }

    val out = candidates.mapIndexed { i, v ->
      val overlayId = i + 1
      val contentRoot: View = v.findViewById<ViewGroup>(android.R.id.content) ?: v
      // Check order decides the result: a design_bottom_sheet id wins over class names, and
      // ModalBottomSheet is tested before BottomSheet because the shorter substring also matches.
      // For example, a class name containing ModalBottomSheet yields sheet/compose-modal-sheet,
      // not sheet/bottom-sheet.
      val (kind, source) = run {
        if (findByIdName(contentRoot, "design_bottom_sheet") != null) return@run "sheet" to "material-bottom-sheet"
        // Class names come from the window root v, not contentRoot, so wrapper views above the
        // content panel count too.
        val classNames = classNamesNear(v)
        when {
          classNames.any { it.contains("ModalBottomSheet") } -> "sheet" to "compose-modal-sheet"
          classNames.any { it.contains("BottomSheet") } -> "sheet" to "bottom-sheet"
          classNames.any { it.contains("PopupLayout") } -> "popover" to "compose-popup"
          classNames.any { it.contains("DialogLayout") } -> "dialog" to "compose-dialog"
          classNames.any { it.contains("MenuPopup") || it.contains("ListMenu") || it.contains("MenuDropDown") } -> "menu" to "menu-popup"
          else -> {
            // Fall back to the window type from the root's layout params.
            val type = (v.layoutParams as? WindowManager.LayoutParams)?.type
            // type is null when the root's params are not WindowManager.LayoutParams, which falls
            // to overlay/unknown.
            when (type) {
              WindowManager.LayoutParams.TYPE_TOAST -> "toast" to "toast"
              WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
              WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
              WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA -> "popover" to "popup-window"
              WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
              WindowManager.LayoutParams.TYPE_APPLICATION,
              WindowManager.LayoutParams.TYPE_BASE_APPLICATION -> "dialog" to "dialog-window"
              else -> "overlay" to "unknown"
            }
          }
        }
      }
      // parentOverlayIdOf returns 0 when no parent resolves, and the log below relies on that to
      // omit the parent tag.
      Found(
        contentRoot,
        OverlayMeta(
          overlayId,
          parentOverlayIdOf(v, idByToken),
          overlayId,
          source,
          kind,
          hostIdName(contentRoot),
          hostIdName(contentRoot),
        ),
      )
    }

    /**
     * Each entry reads like "#2 sheet/material-bottom-sheet id=x parent=#1". The id and parent
     * parts are left out when null or 0.
     */
    EmbedLog.uiTree(
      "overlay windows: " + out.joinToString(", ") { f ->
        "#${f.meta.overlayId} ${f.meta.kind}/${f.meta.source}" +
          (f.meta.testID?.let { " id=$it" } ?: "") +
          (if (f.meta.parentOverlayId != 0) " parent=#${f.meta.parentOverlayId}" else "")
      },
    )
    return out
  }

  /**
   * Resolve `v`'s containing overlay id from its `applicationWindowToken`. A missing token, a
   * token equal to the window's own token, or a token absent from `idByToken` all resolve to `0`
   * (no parent in this pass).
   */
  private fun parentOverlayIdOf(v: View, idByToken: Map<IBinder, Int>): Int {
    val own = v.windowToken
    val parentToken = v.applicationWindowToken ?: return 0
    // Identity comparison: a window whose application token is its own token is a top-level
    // window, not a child of another overlay.
    if (parentToken === own) return 0
    return idByToken[parentToken] ?: 0
  }

  /**
   * Walks depth-first in preorder with the root at depth 0, so maxDepth 4 covers five levels.
   * Names repeat once per view of that class.
   */
  private fun classNamesNear(root: View, maxDepth: Int = 4): List<String> {
    val out = mutableListOf<String>()
    fun visit(v: View, d: Int) {
      if (d > maxDepth) return
      out += v.javaClass.name
      if (v is ViewGroup) for (i in 0 until v.childCount) { v.getChildAt(i)?.let { visit(it, d + 1) } }
    }
    visit(root, 0)
    return out
  }

  // Resource entry names of framework and library containers; skipped when looking for a
  // host-assigned id.
  private val FRAMEWORK_IDS = setOf(
    "content", "action_bar_root", "decor_content_parent", "container",
    "design_bottom_sheet", "coordinator", "touch_outside", "action_mode_bar_stub",
    "title_template", "topPanel", "contentPanel", "buttonPanel", "customPanel", "parentPanel",
    "alertTitle", "spacer",
  )

  /**
   * Returns the first resource entry name in preorder that is not a framework container. An id
   * with no resource entry throws, is caught, and that view is skipped while its children are
   * still searched. Returns null if nothing within depth 3 qualifies.
   */
  private fun hostIdName(root: View, maxDepth: Int = 3): String? {
    fun visit(v: View, d: Int): String? {
      if (d > maxDepth) return null
      if (v.id != View.NO_ID) {
        val entryName = runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()
        if (entryName != null && entryName !in FRAMEWORK_IDS) return entryName
      }
      if (v is ViewGroup) for (i in 0 until v.childCount) {
        v.getChildAt(i)?.let { visit(it, d + 1)?.let { f -> return f } }
      }
      return null
    }
    return visit(root, 0)
  }

  /**
   * Returns the first view in preorder whose resource entry name equals name exactly, searching
   * down to depth 6. Returns null otherwise.
   */
  private fun findByIdName(root: View, name: String, maxDepth: Int = 6): View? {
    fun visit(v: View, d: Int): View? {
      if (d > maxDepth) return null
      if (v.id != View.NO_ID && runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() == name) return v
      if (v is ViewGroup) for (i in 0 until v.childCount) {
        v.getChildAt(i)?.let { visit(it, d + 1)?.let { f -> return f } }
      }
      return null
    }
    return visit(root, 0)
  }
}
