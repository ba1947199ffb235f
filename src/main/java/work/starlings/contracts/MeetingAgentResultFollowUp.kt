/*
 * Holds a follow-up's subject and body, both required when decoding JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentResultFollowUp(
    val subject: String,
    val body: String,
)
