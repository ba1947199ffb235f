/*
 * Lists the operations a meeting agent invocation can request.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable enum class MeetingAgentOperation(val value: String) {
    /**
     * Each constant's SerialName equals its value, so encoding and toString give the same string.
     */
    @SerialName("read_finalized") READ_FINALIZED("read_finalized"),
    @SerialName("propose_notes") PROPOSE_NOTES("propose_notes"),
    @SerialName("explain_notes") EXPLAIN_NOTES("explain_notes"),
    @SerialName("revise_notes") REVISE_NOTES("revise_notes"),
    @SerialName("draft_follow_up") DRAFT_FOLLOW_UP("draft_follow_up");
    override fun toString() = value
}
