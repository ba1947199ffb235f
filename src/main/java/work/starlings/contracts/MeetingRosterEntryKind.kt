/*
 * Wraps a plain string as a serializable roster kind, so strings other than the three predefined
 * constants still deserialize.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class MeetingRosterEntryKind(val value: String) {
    companion object {
        val MEMBER: MeetingRosterEntryKind = MeetingRosterEntryKind("member")
        val CONTACT: MeetingRosterEntryKind = MeetingRosterEntryKind("contact")
        val GUEST: MeetingRosterEntryKind = MeetingRosterEntryKind("guest")

        /**
         * Holds only the three predefined kinds, so other wrapped strings are left out.
         */
        val known: List<MeetingRosterEntryKind> = listOf(MEMBER, CONTACT, GUEST)
    }
}
