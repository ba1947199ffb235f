/*
 * Holds one lobby request as a kotlinx-serializable record; the eight trailing nullable fields
 * default to null, so input may omit them.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are the property names, except onBehalfOf, which is read and written as "on_behalf_of".
 */
@Serializable
public data class LobbyRequestResponse(
    val id: String,
    val meetingId: String,
    val name: String,
    val email: String,
    val identity: String,
    val status: LobbyStatusValue,
    val createdAt: Long,
    val bookingToken: String? = null,
    val client: GuestClient? = null,
    @SerialName("on_behalf_of") val onBehalfOf: String? = null,
    val recording: Boolean? = null,
    val registered: Boolean? = null,
)
