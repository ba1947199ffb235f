/*
 * Ties a quick note to a meeting, serialized under the key meeting_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class QuickNoteContext(
    @SerialName("meeting_id") public val meetingId: String,
)
