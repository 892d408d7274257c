/*
 * Holds a verification outcome: a success flag, its evidence, and an optional failure reason.
 */
package ai.wellelor.embed.core.intelligence.verify

import ai.wellelor.embed.core.intelligence.protocol.Evidence

class VerifyResult(
    val success: Boolean,
    val evidence: List<Evidence>,
    val failureReason: String? = null,
)
