package ai.wellelor.embed.core.intelligence.exec

/**
 * Side-channel diagnostics on an [ExecutorResult]. Not included in [ExecutorResult.toWire].
 */
public sealed interface ExecDiagnostics {
    /** A raw action string the vocabulary does not know. */
    public data class UnknownVerb(val raw: String) : ExecDiagnostics

    /** A rung with the given [strategy] was unsupported. */
    public data class RungUnsupported(val strategy: ExecStrategy) : ExecDiagnostics

    /** The action was promoted to an ancestor [depth] parents up. */
    public data class PromotedToAncestor(val depth: Int) : ExecDiagnostics
}
