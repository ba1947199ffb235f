/*
 * Serializable mail with recipients, subject and body, all required when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingFollowUpApproveResponseMail(
    val to: List<String>,
    val subject: String,
    val body: String
)
