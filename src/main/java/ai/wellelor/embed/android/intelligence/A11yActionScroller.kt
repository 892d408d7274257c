package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.foundation.assertOnMainThread
import ai.wellelor.embed.core.intelligence.explore.ScrollAxis
import ai.wellelor.embed.core.intelligence.explore.Scroller
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.delay

/**
 * Last-resort [Scroller]: drives the virtual node [virtualId] of [root]'s accessibility node
 * provider with ACTION_SCROLL_FORWARD / ACTION_SCROLL_BACKWARD. The action moves by the
 * container's own step, so only the sign of a delta counts.
 */
internal class A11yActionScroller(
    private val root: View,
    private val virtualId: Int,
    override val axis: ScrollAxis,
) : Scroller {

    override suspend fun scrollBy(delta: Int) {
        if (delta == 0) return
        val action = if (delta > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        val performed = try {
            root.accessibilityNodeProvider?.performAction(virtualId, action, null) == true
        } catch (t: Throwable) {
            SubstrateFaultRecorder.record(
                SubstrateFault.TypedAccessFailed(
                    operation = "a11yScroll",
                    exceptionClass = t::class.simpleName ?: "Throwable",
                    reason = "accessibility scroll action threw",
                ),
            )
            false
        }
        // A refused action moved nothing, so there is nothing to settle.
        if (performed) delay(SCROLL_SETTLE_MS)
    }

    /** Whether the node still offers the scroll action for [sign]; null when it cannot be read. */
    override fun canScroll(sign: Int): Boolean? = try {
        assertOnMainThread("canScroll")
        val wanted = if (sign > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        root.accessibilityNodeProvider?.createAccessibilityNodeInfo(virtualId)
            ?.actionList?.any { it.id == wanted }
    } catch (_: Throwable) {
        null
    }
}
