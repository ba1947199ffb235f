/*
 * Decodes a session payload with kotlinx.serialization: two tokens under snake_case JSON keys,
 * plus a nested owner object.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnerSessionResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val owner: OwnerSessionResponseOwner,
)
