/*
 * Serializable lists of industries and countries, both required when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmSubjectsResponseFacets(
    val industries: List<String>,
    val countries: List<String>,
)
