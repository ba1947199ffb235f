/*
 * Serializable snapshot of a join's status and waiting count; an absent session field decodes to
 * null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class JoinStatusResponse(
    val status: LobbyStatusValue,
    val waitingCount: Long,
    val session: Boolean? = null,
)
