/*
 * Serializable page of subjects: the JSON key has_more maps to hasMore, and facets becomes null
 * when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmSubjectsResponse(
    val subjects: List<CrmSubjectWire>,
    @SerialName("has_more") val hasMore: Boolean,
    val facets: CrmSubjectsResponseFacets? = null,
)
