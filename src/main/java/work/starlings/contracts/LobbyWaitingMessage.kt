package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lobby queue count message.
 */
@Serializable
public data class LobbyWaitingMessage(
    @EncodeDefault
    val type: LobbyWaitingMessageType = LobbyWaitingMessageType.LOBBY_WAITING,
    @SerialName("waiting_count")
    val waitingCount: Long,
)
