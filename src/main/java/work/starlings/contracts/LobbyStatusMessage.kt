/*
 * Serializable lobby status reply tied to a request, with JSON keys type, request_id and status,
 * each holding a plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LobbyStatusMessage(
  @EncodeDefault val type: LobbyStatusMessageType = LobbyStatusMessageType.LOBBY_STATUS,
  @SerialName("request_id") val requestId: String,
  val status: LobbyStatusValue,
)
