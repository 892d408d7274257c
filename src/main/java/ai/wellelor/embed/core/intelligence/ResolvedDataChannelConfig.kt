/*
 * Pairs a maximum send-attempt count with a backoff base in milliseconds.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedDataChannelConfig(
    val maxSendAttempts: Int,
    val retryBackoffBaseMs: Long,
)
