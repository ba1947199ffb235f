/*
 * Wraps the message type tag so it serializes as a bare string while staying a distinct type from
 * plain String.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class LobbyWaitingMessageType(public val value: String) {
    /**
     * Returns the raw tag, so string templates print it unwrapped.
     */
    override fun toString(): String = value

    public companion object {
        public val LOBBY_WAITING: LobbyWaitingMessageType = LobbyWaitingMessageType("lobby.waiting")
        public val known: List<LobbyWaitingMessageType> = listOf(LOBBY_WAITING)
    }
}
