/*
 * Serializable recipient entry; both name and email are required strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxFollowUpItemRecipientsItem(
    val name: String,
    val email: String,
)
