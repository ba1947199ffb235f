/*
 * Response body that wraps a single CrmGoal under the goal key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmGoalResponse(val goal: CrmGoal)
