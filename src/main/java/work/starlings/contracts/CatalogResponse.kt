/*
 * Serializable wrapper holding a list of CatalogService entries under the "services" key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    val services: List<CatalogService>,
)
