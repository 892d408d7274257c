package ai.wellelor.embed.android

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle side of [EmbedProvider.attach]: each time the activity resumes, its name becomes the
 * SDK's current screen and a non-blank [appUserId] is stored for calls and events once the SDK is
 * initialized. The observer removes itself when the activity is destroyed.
 */
internal class AttachLifecycleObserver(
    private val activityName: String,
    private val appUserId: String,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        EmbedSDK.setCurrentScreen(activityName)
        if (appUserId.isNotBlank() && EmbedSDK.isInitialized()) {
            EmbedSDK.getStorageService().set("app_user_id", appUserId)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
    }
}
