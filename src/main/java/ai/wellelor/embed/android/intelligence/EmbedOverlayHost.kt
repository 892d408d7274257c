package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.EmbedOverlayView
import android.view.View

/** Identity mark of the SDK's own overlay surfaces, so captures leave the widget out. */
internal object EmbedOverlayHost {

    /** True for any [EmbedOverlayView] (subclasses included). */
    fun isSdkOwned(view: View): Boolean = view is EmbedOverlayView
}
