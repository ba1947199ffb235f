/*
 * Holds one changed meeting decoded from JSON, with the snake_case keys mapped onto camelCase
 * properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except title must be present in the input, or decoding fails; a missing title
 * becomes null.
 */
@Serializable
public data class MeetingChangeSourceRow(
    @SerialName("meeting_id") public val meetingId: String,
    @SerialName("room_slug") public val roomSlug: String,
    @SerialName("host_email") public val hostEmail: String,
    public val title: String? = null,
    @SerialName("changed_at") public val changedAt: Long,
)
