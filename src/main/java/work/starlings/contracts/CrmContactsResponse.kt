/*
 * Describes a contacts response that kotlinx.serialization decodes, mapping the JSON key has_more
 * to hasMore.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the facets key is missing, it decodes to null through its default.
 */
@Serializable
data class CrmContactsResponse(
    val contacts: List<CrmContact>,
    @SerialName("has_more") val hasMore: Boolean,
    val facets: CrmContactsResponseFacets? = null,
)
