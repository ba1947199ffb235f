/*
 * Request body for creating a goal: only project_id and title are required, while status defaults
 * to null and target_date and owner to Patch.Omit.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmGoalCreate(
    @SerialName("project_id") val projectId: String,
    val title: String,
    val status: GoalStatus? = null,
    @SerialName("target_date") val targetDate: Patch<String> = Patch.Omit,
    val owner: Patch<String> = Patch.Omit,
)
