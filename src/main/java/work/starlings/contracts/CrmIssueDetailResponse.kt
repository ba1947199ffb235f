/*
 * Wraps one issue's detail in the single-field object the response carries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmIssueDetailResponse(
    val issue: CrmIssueDetailWire,
)
