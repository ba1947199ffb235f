/*
 * Wraps a source string as a serializable value class with one predefined value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class InboxGuestItemSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val GUEST = InboxGuestItemSource("guest")

        /**
         * Holds every predefined source, which is just GUEST.
         */
        val known: List<InboxGuestItemSource> = listOf(
            GUEST,
        )
    }
}
