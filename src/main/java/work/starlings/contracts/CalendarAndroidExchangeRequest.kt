/*
 * Serializable request carrying one server auth code, serialized under the name server_auth_code.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarAndroidExchangeRequest(
    @SerialName("server_auth_code")
    val serverAuthCode: String,
)
