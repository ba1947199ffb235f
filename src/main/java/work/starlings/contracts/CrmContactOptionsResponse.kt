/*
 * Serializable response carrying two string lists: contact characteristics and languages.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmContactOptionsResponse(
    val characteristics: List<String>,
    val languages: List<String>,
)
