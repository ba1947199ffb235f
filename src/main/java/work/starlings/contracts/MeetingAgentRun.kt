/*
 * Holds one agent run as a kotlinx-serializable value that pairs an invocation with its grant and
 * adds tracking fields.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields use snake_case JSON keys through SerialName.
 */
@Serializable
data class MeetingAgentRun(
    val id: String,
    val invocation: MeetingAgentInvocation,
    val grant: MeetingAgentGrant,
    @SerialName("expected_result_revision")
    val expectedResultRevision: Long,
    @SerialName("correlation_id")
    val correlationId: String,
    @SerialName("skill_version")
    val skillVersion: String,
)
