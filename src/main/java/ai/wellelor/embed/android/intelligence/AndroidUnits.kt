package ai.wellelor.embed.android.intelligence

import kotlin.math.roundToInt

/** dp ↔ px conversions at a given display density. */
internal object AndroidUnits {

    /** For example, 300 px at density 2.0 gives 150 dp. */
    fun pxToDp(px: Float, density: Float): Float = px / density

    fun dpToPx(dp: Float, density: Float): Float = dp * density

    fun dpToPx(dp: Int, density: Float): Float = dp * density

    /** Rounded to the nearest pixel, so 12.4 dp at density 2.0 gives 25 px. */
    fun dpToPxInt(dp: Float, density: Float): Int = (dp * density).roundToInt()

    fun dpToPxInt(dp: Int, density: Float): Int = (dp * density).roundToInt()
}
