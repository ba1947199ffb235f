/*
 * Serializable roster entry: an id and a name tagged with a kind.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MeetingRosterEntry(
    val id: String,
    val kind: MeetingRosterEntryKind,
    val name: String,
)
