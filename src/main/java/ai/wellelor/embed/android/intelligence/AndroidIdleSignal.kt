package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.capture.IdleSignal
import android.view.Choreographer

/**
 * [IdleSignal] riding Choreographer: two chained post-frame callbacks → fire once.
 *
 * The first callback fires at vsync, and the chained second callback fires at the
 * NEXT vsync — i.e. after the frame has rendered. Main thread assumed.
 *
 * If posting to the Choreographer fails, the failure is swallowed and the
 * callback is not invoked.
 */
internal class AndroidIdleSignal(
    private val choreographer: Choreographer = Choreographer.getInstance(),
) : IdleSignal {

    override fun onNextIdle(callback: () -> Unit) {
        // One-shot: first delivery wins; a duplicate is ignored.
        var delivered = false

        // The flag is local to each onNextIdle call, so it guards only this one request.
        fun deliver() {
            if (!delivered) {
                delivered = true
                callback()
            }
        }

        @Suppress("RedundantRunCatching")
        runCatching {
            // runCatching covers only this posting call; the callbacks run later on a frame,
            // outside it, so their exceptions are not swallowed here.
            choreographer.postFrameCallback {
                // Posting from inside the first callback lands this one on the following frame.
                choreographer.postFrameCallback { _ ->
                    deliver() // now strictly after a rendered frame
                }
            }
        }
    }
}
