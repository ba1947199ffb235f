/*
 * Inline wrapper for the message type string; it serializes as the bare string, e.g.
 * "lobby.status".
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LobbyStatusMessageType(val value: String) {
  companion object {
    val LOBBY_STATUS: LobbyStatusMessageType = LobbyStatusMessageType("lobby.status")
    /**
     * Any other string still deserializes; known only lists recognised types.
     */
    val known: List<LobbyStatusMessageType> = listOf(LOBBY_STATUS)
  }
  override fun toString(): String = value
}
