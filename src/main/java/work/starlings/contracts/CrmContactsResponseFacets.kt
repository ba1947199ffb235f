/*
 * Holds the country and language string lists that can come with a contacts response.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmContactsResponseFacets(
    val countries: List<String>,
    val languages: List<String>,
)
