/*
 * Wraps a guest operational error event code string in a serializable inline value class and
 * collects the predefined codes in a list. The constructor accepts any string, so codes outside
 * that list can still be built, and they compare by their text.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class GuestOperationalErrorEventCode(
    public val value: String,
) {
    public companion object {
        public val GUEST_ROOM_LOAD_FAILED: GuestOperationalErrorEventCode = GuestOperationalErrorEventCode("guest.room_load_failed")
        public val GUEST_JOIN_FAILED: GuestOperationalErrorEventCode = GuestOperationalErrorEventCode("guest.join_failed")
        public val GUEST_REQUEST_FAILED: GuestOperationalErrorEventCode = GuestOperationalErrorEventCode("guest.request_failed")
        public val GUEST_PAGE_FAILED: GuestOperationalErrorEventCode = GuestOperationalErrorEventCode("guest.page_failed")

        /**
         * Holds the four predefined codes in declaration order.
         */
        public val known: List<GuestOperationalErrorEventCode> = listOf(
            GUEST_ROOM_LOAD_FAILED,
            GUEST_JOIN_FAILED,
            GUEST_REQUEST_FAILED,
            GUEST_PAGE_FAILED
        )
    }
}
