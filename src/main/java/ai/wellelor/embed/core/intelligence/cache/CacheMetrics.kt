/*
 * Counts cache captures, sync attempts and outcomes, retries, route changes and sent volume.
 * Anyone can read the fields, but only code in the same module can change them, and summary
 * renders them as one log line.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Live cache health counters. Readable by anyone; only the core module
 * updates them.
 */
@EmbedInternalApi
class CacheMetrics {
    var captures: Long = 0; internal set
    var suppressed: Long = 0; internal set
    /**
     * The summary pairs this with syncAcked and prints the two as acked over attempts.
     */
    var syncAttempts: Long = 0; internal set
    var syncAcked: Long = 0; internal set
    var syncRejected: Long = 0; internal set
    var failedAttempts: Long = 0; internal set
    var retries: Long = 0; internal set
    var abandoned: Long = 0; internal set
    var staleOnAck: Long = 0; internal set
    var droppedWhileDirty: Long = 0; internal set
    var routeTransitions: Long = 0; internal set
    var screensSent: Long = 0; internal set
    var nodesSent: Long = 0; internal set
    var bytesSent: Long = 0; internal set
    var lastPayloadBytes: Int = 0; internal set
    var lastLatencyMs: Long = 0; internal set
    var totalLatencyMs: Long = 0; internal set

    /**
     * Shows sync as acked/attempts, so 4 acks out of 5 attempts reads sync=4/5. It leaves
     * failedAttempts and totalLatencyMs out of the line.
     */
    fun summary(): String =
        "captures=$captures suppressed=$suppressed sync=$syncAcked/$syncAttempts rejected=$syncRejected " +
            "retries=$retries abandoned=$abandoned stale=$staleOnAck droppedDirty=$droppedWhileDirty " +
            "routes=$routeTransitions screens=$screensSent nodes=$nodesSent bytes=$bytesSent " +
            "lastBytes=$lastPayloadBytes lastLatency=${lastLatencyMs}ms"
}
