/*
 * Directions a scan can run: forward, backward, or both.
 */
package ai.wellelor.embed.core.intelligence.explore

enum class ScanDirection { FORWARD, BACKWARD, BOTH }
