/*
 * Serializable receipt for a lobby join request, carrying its token, status and waiting count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestReceipt(
    val requestId: String,
    val lobbyToken: String,
    val status: LobbyStatusValue,
    val waitingCount: Long,
)
