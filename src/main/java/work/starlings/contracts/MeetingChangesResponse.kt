/*
 * Holds one page of the changes feed: the changed meeting rows, plus the has_more flag read from
 * JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MeetingChangesResponse(
    public val meetings: List<MeetingChangeSourceRow>,
    @SerialName("has_more") public val hasMore: Boolean,
)
