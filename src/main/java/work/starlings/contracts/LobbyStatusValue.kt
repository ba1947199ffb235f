/*
 * Lobby status as an inline string wrapper that serializes as its bare value, with six named
 * statuses in the companion.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LobbyStatusValue(val value: String) {
  companion object {
    val WAITING: LobbyStatusValue = LobbyStatusValue("waiting")
    val ADMITTED: LobbyStatusValue = LobbyStatusValue("admitted")
    val REJECTED: LobbyStatusValue = LobbyStatusValue("rejected")
    val JOINED: LobbyStatusValue = LobbyStatusValue("joined")
    val EXPIRED: LobbyStatusValue = LobbyStatusValue("expired")
    val REMOVED: LobbyStatusValue = LobbyStatusValue("removed")
    /**
     * The constructor accepts any string, so values outside this list still deserialize without
     * error.
     */
    val known: List<LobbyStatusValue> =
      listOf(
        WAITING,
        ADMITTED,
        REJECTED,
        JOINED,
        EXPIRED,
        REMOVED,
      )
  }
  /**
   * Returns the raw value, so templates and logs show waiting rather than
   * LobbyStatusValue(value=waiting).
   */
  override fun toString(): String = value
}
