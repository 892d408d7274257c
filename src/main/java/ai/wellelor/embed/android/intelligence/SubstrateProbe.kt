/*
 * Bundles two flags and a node count into one value, compared by value.
 */
package ai.wellelor.embed.android.intelligence

data class SubstrateProbe(
    val viewRootForTestReachable: Boolean,
    val semanticsNodeCount: Int,
    val isComposeHost: Boolean,
)
