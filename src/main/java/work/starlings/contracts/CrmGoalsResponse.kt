/*
 * Serializable body whose goals field carries a list of CrmGoal items.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmGoalsResponse(
    val goals: List<CrmGoal>,
)
