/*
 * Serializable response wrapper carrying a single CatalogService under the key service.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CatalogServiceResponse(val service: CatalogService)
