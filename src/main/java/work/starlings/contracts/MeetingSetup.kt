/*
 * Serializable meeting configuration: a format, a room flag and the roster entries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingSetup(
    val format: MeetingFormat,
    val room: Boolean,
    val roster: List<MeetingRosterEntry>,
)
