/*
 * Three compile-time string constants naming match strategies, with CASE_INSENSITIVE spelled in
 * camel case.
 */
package ai.wellelor.embed.core.intelligence

object SelectMatchStrategy {
    const val EXACT: String = "exact"
    const val CASE_INSENSITIVE: String = "caseInsensitive"
    const val CASCADE: String = "cascade"
}
