/*
 * Holds the single issue object found under the issue key of a response body.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmIssueResponse(
    val issue: CrmIssueWire,
)
