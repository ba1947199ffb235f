/*
 * Serializable body for a goal change, where title and status default to null, and targetDate and
 * owner default to Patch.Omit.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmGoalUpdate(
    val title: String? = null,
    val status: GoalStatus? = null,
    @SerialName("target_date")
    val targetDate: Patch<String> = Patch.Omit,
    val owner: Patch<String> = Patch.Omit,
)
