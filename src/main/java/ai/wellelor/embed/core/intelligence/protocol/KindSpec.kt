package ai.wellelor.embed.core.intelligence.protocol

/**
 * A `kind` clause: a recognised [FindKind], or a string the current build does not
 * recognise. The wire string is preserved verbatim.
 */
sealed interface KindSpec {
    val wire: String

    data class Known(val kind: FindKind) : KindSpec {
        override val wire: String get() = kind.wire
    }

    data class Unrecognised(override val wire: String) : KindSpec

    companion object {
        /** Builds from the wire string, degrading an unknown kind to [Unrecognised]. Null/empty → null. */
        fun of(raw: String?): KindSpec? {
            if (raw.isNullOrEmpty()) return null
            // An unknown kind becomes Unrecognised rather than null, so the clause survives with
            // its wire string unchanged.
            return FindKind.fromWire(raw)?.let { Known(it) } ?: Unrecognised(raw)
        }
    }
}
