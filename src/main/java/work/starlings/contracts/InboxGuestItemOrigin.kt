/*
 * Wraps the sender label of an Inbox entry as a single string, with three predefined labels
 * collected in a list; any other string is still accepted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Who sent this Inbox entry. */
@Serializable
@JvmInline
value class InboxGuestItemOrigin(val value: String) {
    override fun toString(): String = value

    companion object {
        val GUEST = InboxGuestItemOrigin("guest")
        val PEER = InboxGuestItemOrigin("peer")
        val APP = InboxGuestItemOrigin("app")

        /**
         * Holds only GUEST, PEER and APP, in that order; a label outside this list can still be
         * constructed.
         */
        val known: List<InboxGuestItemOrigin> = listOf(GUEST, PEER, APP)
    }
}
