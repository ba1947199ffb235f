/*
 * Holds a follow-up approval: revision, subject, body and two task id lists serialized under
 * snake_case keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingFollowUpApprove(
    val revision: Long,
    val subject: String,
    val body: String,
    @SerialName("accept_task_ids") val acceptTaskIds: List<String>,
    @SerialName("decline_task_ids") val declineTaskIds: List<String>,
)
