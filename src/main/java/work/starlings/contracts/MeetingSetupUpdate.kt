/*
 * Serializable meeting setup change whose format, room flag and roster each default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingSetupUpdate(
    val format: MeetingFormat? = null,
    val room: Boolean? = null,
    val roster: List<MeetingRosterEntry>? = null,
)
