/*
 * Carries label, milestone and assignee lists together as one serializable response payload.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmIssueFacetsResponse(
  val labels: List<CrmIssueLabel>,
  val milestones: List<CrmIssueMilestone>,
  val assignees: List<CrmIssueUser>,
)
