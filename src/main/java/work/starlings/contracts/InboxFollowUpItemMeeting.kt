/*
 * Serializable meeting record; the JSON key room_slug maps to roomSlug, other keys match.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxFollowUpItemMeeting(
    @SerialName("room_slug")
    val roomSlug: String,
    val id: String,
    val title: String,
)
