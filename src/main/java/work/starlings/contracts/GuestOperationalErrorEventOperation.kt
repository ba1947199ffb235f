/*
 * Wraps a guest operation name in a serializable inline value class, so it travels as a plain
 * string, and exposes three predefined operations as constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class GuestOperationalErrorEventOperation(
    public val value: String,
) {
    public companion object {
        public val GUEST_ROOM: GuestOperationalErrorEventOperation = GuestOperationalErrorEventOperation("guest_room")
        public val GUEST_JOIN: GuestOperationalErrorEventOperation = GuestOperationalErrorEventOperation("guest_join")
        public val GUEST_LOBBY: GuestOperationalErrorEventOperation = GuestOperationalErrorEventOperation("guest_lobby")

        /**
         * Gathers those three constants. Equality goes by the wrapped string, so a decoded
         * "guest_room" equals GUEST_ROOM.
         */
        public val known: List<GuestOperationalErrorEventOperation> = listOf(
            GUEST_ROOM,
            GUEST_JOIN,
            GUEST_LOBBY
        )
    }
}
