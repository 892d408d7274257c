@file:JvmName("ActionConfigStoreKt")

package ai.wellelor.embed.core.intelligence.config

/**
 * Process-scoped singleton, obtained as a top-level property import.
 */
val actionConfigStore = ActionConfigStore()
