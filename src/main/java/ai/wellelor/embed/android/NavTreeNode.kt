package ai.wellelor.embed.android

/** A node in a navigation-tree snapshot. */
data class NavTreeNode(
    val id: String,
    val label: String,
    val level: Int,
    val children: List<NavTreeNode>,
)
