/*
 * Bundles node-count and text-length limits with a flag for off-screen nodes.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedSerializerConfig(
    val maxNodes: Int,
    val maxTextLength: Int,
    val includeOffScreenNodes: Boolean,
)
