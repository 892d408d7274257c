/*
 * Platform helpers that supply SDK identity, ids, UTC timestamps, and build and thread checks to
 * the payload builder, the logger and the main-thread assertion.
 */
package ai.wellelor.embed.core.foundation

import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

val SDK_NAME: String = "wellelor-embed-android"
val SDK_VERSION: String = ANDROID_SDK_VERSION

fun currentPlatform(): String = "android"

/**
 * Random version-4 UUID string, used for both event ids and the session id.
 */
fun generateUUID(): String = UUID.randomUUID().toString()

/** UTC timestamp in ISO-8601 format with milliseconds */
fun currentTimestamp(): String {
    // A new formatter on each call, since SimpleDateFormat instances are not safe to share across
    // threads.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date())
}

fun isDebugBuild(): Boolean = false

/**
 * A thread with no Looper gets null here, so it compares unequal and counts as off the main
 * thread.
 */
fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
