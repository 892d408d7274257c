/*
 * Starts ExampleActivity under Robolectric with native graphics at a fixed device size, after
 * starting an EmbedBackendStub and passing its url to the activity through the intent extra. The
 * main looper is then advanced in small steps until the SDK reports itself initialized or 15
 * seconds of wall time pass, then for a fixed settle period. It then walks the visible views,
 * printing TextView text and the Compose semantics of any Compose root, draws the decor view into
 * a bitmap and writes it as a PNG.
 */
package ai.wellelor.embed.example

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.stubs.EmbedBackendStub
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.io.File

/**
 * The start: runs [ExampleActivity] under Robolectric against the stand-in backend, prints what
 * the screen shows and saves a PNG of the window. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class RunExample {

    @Test
    fun run() {
        // With the choreographer paused, frame callbacks run only as the looper clock is advanced,
        // one frame per 16 ms, so animations move with the idleFor calls below rather than with
        // wall time.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val backend = EmbedBackendStub().start()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_EMBED_URL, backend.url)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 15_000
        val looper = shadowOf(Looper.getMainLooper())
        // Each round advances the looper clock by 50 ms and sleeps 10 ms of real time so work off
        // the main thread can progress; if the deadline passes first, the run carries on and
        // prints that the SDK is not initialized.
        while (!EmbedSDK.isInitializedFlow.value && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // Let the widget settle: its show delay and entry animation run on the looper's clock.
        repeat(60) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

        val root = activity.window.decorView
        println("SDK initialized: ${EmbedSDK.isInitialized()}  widget expanded: ${EmbedSDK.isWidgetExpanded().value}")
        println("Screen shows:")
        printTree(root)

        // The bitmap takes the decor view's laid-out size, which must be above zero in both
        // dimensions.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and outputStream() throws if
        // no target directory exists there.
        val png = File("target/example-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved a picture of the window to $png")
        backend.stop()
    }

    /**
     * Invisible or gone views are skipped with their whole subtree. A Compose root is printed from
     * its semantics tree instead of its child views, and any TextView, including Button, EditText
     * and CheckBox, prints its text or, when that is empty, its hint.
     */
    private fun printTree(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is ViewRootForTest) {
            printNode(view.semanticsOwner.rootSemanticsNode, "  [widget] ")
            return
        }
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it)) }
    }

    /**
     * A node with both text and a content description prints them joined by " / ". Blank values
     * are dropped, and children reuse the same prefix, so the output is flat.
     */
    private fun printNode(node: SemanticsNode, prefix: String) {
        val words = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).filter { it.isNotBlank() }
        if (words.isNotEmpty()) println(prefix + words.joinToString(" / "))
        node.children.forEach { printNode(it, prefix) }
    }
}
