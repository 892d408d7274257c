package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.protocol.CandidateWire

/**
 * The outcome of a candidate search: the executor's plain [ExecutorResult]
 * **plus** the candidates behind it, and whether the match was ambiguous.
 */
public class FindCandidatesOutcome(
    public val result: ExecutorResult,
    public val candidates: List<CandidateWire>,
    public val ambiguous: Boolean,
)
