package ai.wellelor.embed.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

// Request code for permission requests made through ActivityCompat.requestPermissions
const val PERMISSION_REQUEST_CODE = 1001

/**
 * The flag lives in this private preferences file, so it survives app restarts until
 * clearMicDenied removes it.
 */
private const val PREFS_NAME = "wellelor_embed_prefs"
private const val KEY_MIC_DENIED_ONCE = "mic_permission_denied_once"

object PermissionHelper {

    /**
     * Check if a permission is declared in the app's AndroidManifest.xml
     *
     * @param context Context to check
     * @param permission Permission string to check (e.g., Manifest.permission.RECORD_AUDIO)
     * @return true if permission is declared in manifest, false otherwise
     */
    fun isPermissionDeclared(context: Context, permission: String): Boolean {
        // Any lookup failure counts as "not declared", so request callers report false without
        // showing a prompt.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions
            // requestedPermissions is null when the app requests no permissions; null counts as
            // not declared.
            requestedPermissions?.contains(permission) == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Counter to generate unique ActivityResult keys.
     * Each permission request gets a unique registration key so the registry
     * never complains about duplicate keys.
     */
    private val requestCounter = AtomicInteger(0)

    /**
     * Request a single permission using ActivityResultContracts when possible.
     *
     * Each request uses a **unique** registration key so it works reliably
     * even when called multiple times for the same permission.
     *
     * @param activity Activity context (ideally a ComponentActivity)
     * @param permission Permission string to request (e.g. Manifest.permission.RECORD_AUDIO)
     * @param onResult Callback with `true` if granted, `false` otherwise.
     */
    private fun requestRuntimePermission(
        activity: Activity,
        permission: String,
        onResult: (Boolean) -> Unit
    ) {
        // An Activity that is not a ComponentActivity has no registry and goes straight to the
        // legacy prompt below.
        val componentActivity = activity as? ComponentActivity
        val registry = componentActivity?.activityResultRegistry

        if (registry != null) {
            try {
                // Use a unique key per request so the registry never complains about duplicates.
                val uniqueKey = "embed_perm_${permission}_${requestCounter.incrementAndGet()}"
                // Declared before register so the callback can reach its own launcher; the
                // callback runs only after launch, by which time it is assigned.
                var launcher: ActivityResultLauncher<String>? = null

                // This overload is not tied to a lifecycle, so the entry stays registered until
                // unregister is called; the callback does that after its single result.
                launcher = registry.register(
                    uniqueKey,
                    ActivityResultContracts.RequestPermission()
                ) { isGranted ->
                    launcher?.unregister()
                    onResult(isGranted)
                }

                launcher?.launch(permission)
                // Skips the legacy fallback; the result arrives later through the callback.
                return
            } catch (e: Exception) {
                // Fall through to legacy `ActivityCompat.requestPermissions`
            }
        }

        // Fallback: legacy prompt (requires manual wiring in host's onRequestPermissionsResult).
        // Since we cannot observe the result here, we default to `false` so callers
        // don't start recording prematurely.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), PERMISSION_REQUEST_CODE)
        // This runs synchronously, before the user answers; a later grant reaches only the host's
        // onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        onResult(false)
    }

    /**
     * Check if microphone permission is granted
     * 
     * @param context Context to check permission from
     * @return true if RECORD_AUDIO permission is granted, false otherwise
     */
    fun hasMicPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, 
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check if user has permanently denied the permission via "Don't ask again":
     * not granted and no rationale should be shown.
     */
    fun isPermanentlyDenied(activity: Activity, permission: String): Boolean {
        // A permission that has never been requested also has no rationale, so this returns true
        // then too; a stored flag such as wasMicDeniedBefore is needed to tell the two apart.
        return ContextCompat.checkSelfPermission(activity, permission) !=
            PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * Mark that mic permission was denied.
     */
    fun markMicDenied(context: Context) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MIC_DENIED_ONCE, true)
            .apply()
    }

    /**
     * True if mic permission was previously marked as denied.
     */
    fun wasMicDeniedBefore(context: Context): Boolean {
        // Defaults to false when the flag was never set or has been cleared.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_MIC_DENIED_ONCE, false)
    }

    /**
     * Clear the "mic was denied" flag.
     */
    fun clearMicDenied(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_MIC_DENIED_ONCE)
            .apply()
    }

    /**
     * Open app settings so user can enable permission with Android system UI.
     */
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package" scheme with this app's name opens this app's own details page.
                data = Uri.fromParts("package", context.packageName, null)
                // Required when context is not an Activity, such as an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Throws ActivityNotFoundException where no settings screen handles the intent; that
            // case is swallowed below.
            context.startActivity(intent)
        } catch (e: Exception) {
            // Ignore if Settings can't be opened
        }
    }

    /**
     * Request microphone permission from user
     * 
     * @param activity Activity to request permission from
     */
    fun requestMicPermission(activity: Activity) {
        // The result comes back only through the host's onRequestPermissionsResult;
        // isPermissionGranted can read it there.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Request microphone permission using the ActivityResult API when possible.
     * Calls [onResult] with `true` if granted, `false` otherwise.
     */
    fun requestMicPermission(activity: Activity, onResult: (Boolean) -> Unit) {
        // If already granted, notify immediately
        if (hasMicPermission(activity)) {
            // Called synchronously, with no prompt shown.
            onResult(true)
            return
        }

        // A permission missing from the host app manifest can't be granted; report failure.
        if (!isPermissionDeclared(activity, Manifest.permission.RECORD_AUDIO)) {
            // No prompt is shown; the system would deny an undeclared permission without asking.
            onResult(false)
            return
        }

        requestRuntimePermission(activity, Manifest.permission.RECORD_AUDIO, onResult)
    }

    /**
     * Check if permission was granted in the result
     * 
     * @param grantResults Results array from onRequestPermissionsResult
     * @return true if permission is granted, false otherwise
     */
    fun isPermissionGranted(grantResults: IntArray): Boolean {
        // Only the first entry is checked, which matches the single-permission requests made here;
        // an empty array, as after a cancelled request, gives false.
        return grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    // ------------------------------------------------------------------
    // Bluetooth helpers
    // ------------------------------------------------------------------

    /**
     * Check if Bluetooth permission (BLUETOOTH_CONNECT) is granted (Android 12+)
     *
     * @param context Context to check permission from
     * @return true if permission is granted, false otherwise
     */
    fun hasBluetoothPermission(context: Context): Boolean {
        // BLUETOOTH_CONNECT exists only from API 31 (S); on older releases it is treated as
        // granted.
        return when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.S..Int.MAX_VALUE -> {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            }
            else -> true
        }
    }

    /**
     * Request Bluetooth permission (BLUETOOTH_CONNECT) from user (Android 12+)
     * Calls [onResult] with `true` if granted, `false` otherwise.
     */
    fun requestBluetoothPermission(activity: Activity, onResult: (Boolean) -> Unit) {
        // Below API 31 there is no runtime Bluetooth prompt, so the request succeeds immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            onResult(true)
            return
        }

        if (hasBluetoothPermission(activity)) {
            onResult(true)
            return
        }

        if (!isPermissionDeclared(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            onResult(false)
            return
        }

        requestRuntimePermission(activity, Manifest.permission.BLUETOOTH_CONNECT, onResult)
    }
}
