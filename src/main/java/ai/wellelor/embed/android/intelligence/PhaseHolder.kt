/*
 * Wraps one mutable integer, starting at zero, that is visible only within this file.
 */
package ai.wellelor.embed.android.intelligence

private class PhaseHolder(var value: Int = 0)
