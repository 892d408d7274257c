package ai.wellelor.embed.android.widget

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedWidgetPlacement
import ai.wellelor.embed.android.controllers.WidgetController
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog

/** The widget as a fresh host finds it: collapsed, not awakening, never shown, not dragged. */
fun resetWidget() {
    WidgetController.collapseSilently()
    WidgetController.setAwakening(false)
    EmbedWidgetPlacement.apply {
        wasVisible = false; wasVisibleOn = null; currentGroupId = null; offsetY = 0f
        sessionShownGroups.clear()
    }
}

/** The Compose roots of [activity]'s window and of a dialog shown over it. */
fun composeRoots(activity: Activity): List<ViewRootForTest> {
    fun find(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    return listOfNotNull(activity.window.decorView, dialog).flatMap(::find)
}

private fun ViewRootForTest.allNodes(): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(semanticsOwner.unmergedRootSemanticsNode)
}

/**
 * Every unmerged semantics node on screen, laid out first as a frame would: nothing draws here, and
 * Compose lays out new content when it draws.
 */
fun nodes(activity: Activity): List<SemanticsNode> =
    composeRoots(activity).onEach { it.measureAndLayoutForTest() }.flatMap { it.allNodes() }

fun SemanticsNode.words(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** The laid-out node that shows [word]. */
fun node(activity: Activity, word: String): SemanticsNode? =
    nodes(activity).firstOrNull { n -> !n.boundsInRoot.isEmpty && n.words().any { word in it } }

fun shows(activity: Activity, word: String) = node(activity, word) != null

/** Taps the clickable node that carries [word] (or its clickable parent). */
fun click(activity: Activity, word: String) {
    var n = node(activity, word) ?: error("no node shows '$word'")
    while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent ?: error("'$word' is not clickable")
    n.config[SemanticsActions.OnClick].action!!.invoke()
    advance(300)
}

/** Drags a finger from the centre of the node showing [word] by [dy] pixels, laid out before each move as frames would. */
fun drag(activity: Activity, word: String, dy: Float) {
    val (root, target) = composeRoots(activity).onEach { it.measureAndLayoutForTest() }.firstNotNullOf { r ->
        r.allNodes().firstOrNull { n -> n.words().any { word in it } }?.let { r to it }
    }
    val at = target.boundsInRoot.center
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) {
        root.measureAndLayoutForTest()
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, y, 0)
        root.view.dispatchTouchEvent(e)
        e.recycle()
        advance(16)
    }
    send(MotionEvent.ACTION_DOWN, at.y)
    for (i in 1..10) send(MotionEvent.ACTION_MOVE, at.y + dy * i / 10)
    send(MotionEvent.ACTION_UP, at.y + dy)
}
