package ai.wellelor.embed.core.events

/**
 * Same key strings as in AgentEventEmitter.kt, so both read the same stored entries.
 */
private const val KEY_APP_USER_ID = "app_user_id"
private const val KEY_CURRENT_SCREEN = "current_screen"
private const val KEY_CURRENT_FLOW = "current_flow"
private const val KEY_HOST_SCREEN = "host_screen"

private const val PENDING_ANALYTICS_CAP = 50
