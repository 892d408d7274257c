/*
 * Holds four Float values as a file-private data class, giving value equality and four-part
 * destructuring.
 */
package ai.wellelor.embed.android.intelligence

private data class Quad(val first: Float, val second: Float, val third: Float, val fourth: Float)
