/*
 * Run status with run_id, a state, and a receipt that defaults to null when omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentStatus(
    @SerialName("run_id") val runId: String,
    val state: MeetingAgentStatusState,
    val receipt: MeetingAgentReceipt? = null,
)
