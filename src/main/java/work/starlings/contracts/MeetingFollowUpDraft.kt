/*
 * Serializable subject and body text of a meeting follow-up draft.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingFollowUpDraft(
    val subject: String,
    val body: String,
)
