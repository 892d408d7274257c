/*
 * Serializable response carrying an app user's route catalog plus optional kind and flow labels.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RouteCatalogResponse(
    val app_user_id: String,
    val catalog_kind: String? = null,
    val flow_name: String? = null,
    val flow: String? = null,
    val catalog: RouteCatalogData = RouteCatalogData()
)
