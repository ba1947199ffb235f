/*
 * Pairs an agent email, serialized under agent_email, with the ref of the work to cancel.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AgentCancelRequest(
    @SerialName("agent_email") val agentEmail: String,
    val ref: AgentCancelRef,
)
