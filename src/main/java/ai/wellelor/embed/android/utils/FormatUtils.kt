package ai.wellelor.embed.android.utils

/**
 * Format a duration (seconds) to "MM:SS" format.
 *
 * @param seconds Total duration in seconds
 * @return Formatted string in "MM:SS" format (e.g., "05:30")
 */
fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    // Minutes are not capped at 59: 3725 seconds gives "62:05".
    return String.format("%02d:%02d", m, s)
}
