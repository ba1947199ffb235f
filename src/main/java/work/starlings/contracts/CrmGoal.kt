package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A project goal: its status, an optional target day (YYYY-MM-DD) and owner, and when it was
 * created and last changed (ISO date-times).
 */
@Serializable
data class CrmGoal(
    val id: String,
    val title: String,
    val status: GoalStatus,
    @SerialName("target_date") val targetDate: String? = null,
    val owner: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String? = null,
)
