/*
 * Serializable reply combining an ok flag, a nested mail and the IDs of failed tasks.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only failedTaskIds is renamed, to the JSON key failed_task_ids.
 */
@Serializable
data class MeetingFollowUpApproveResponse(
    val ok: Boolean,
    val mail: MeetingFollowUpApproveResponseMail,
    @SerialName("failed_task_ids") val failedTaskIds: List<String>
)
