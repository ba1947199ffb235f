/*
 * Serializable page of issues with a linked flag; has_more becomes null when the key is absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmIssuesResponse(
    val issues: List<CrmIssueWire>,
    val linked: Boolean,
    @SerialName("has_more") val hasMore: Boolean? = null,
)
