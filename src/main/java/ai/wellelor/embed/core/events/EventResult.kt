/*
 * Outcome of handling one event: its key, whether it succeeded, and an optional error message.
 */
package ai.wellelor.embed.core.events

data class EventResult(val key: EventKeys, val success: Boolean, val error: String? = null)
