package ai.wellelor.embed.core.intelligence.tree

import java.text.Normalizer

/** Canonical decomposition (NFD) backed by java.text.Normalizer. */
internal fun nfd(input: String): String =
    Normalizer.normalize(input, Normalizer.Form.NFD)
