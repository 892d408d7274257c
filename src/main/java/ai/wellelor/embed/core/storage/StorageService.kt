package ai.wellelor.embed.core.storage

import android.content.Context
import android.content.SharedPreferences

private const val PREFS_NAME = "wellelor_embed_storage"
private const val KEY_AGENT_DATA_PREFIX = "@agent_data:"

/** The one SharedPreferences file behind every [StorageService]; set by [initStorageContext]. */
@Volatile private var prefs: SharedPreferences? = null

/**
 * Must run before the first [StorageService] call. Only the application context is kept.
 */
fun initStorageContext(context: Context) {
    prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

/**
 * Key-value store of the SDK (credentials, ids, current screen/flow, cached config).
 *
 * Every instance reads and writes the same SharedPreferences file, so an instance held by
 * EmbedEvent still sees what a newer one (made by a later initialize) writes. apply() writes
 * to disk in the background; reads in this process see the new value at once.
 */
class StorageService {

    private val store: SharedPreferences
        get() = checkNotNull(prefs) { "initStorageContext(context) must be called before using StorageService" }

    fun get(key: String): String? = store.getString(key, null)

    operator fun set(key: String, value: String) {
        store.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        store.edit().remove(key).apply()
    }

    /** Keeps the flat JSON of the last [eventType] event sent, one entry per event type. */
    fun setAgentData(eventType: String, data: String) {
        set(KEY_AGENT_DATA_PREFIX + eventType, data)
    }

    /** Removes every stored entry: credentials, app user id, screen/flow, cached config and event data. */
    fun clearCache() {
        store.edit().clear().apply()
    }
}
