/*
 * Serializable request body whose only field is the requested plan value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class WorkspacePlanUpdateRequest(val plan: WorkspacePlanUpdateRequestPlan)
