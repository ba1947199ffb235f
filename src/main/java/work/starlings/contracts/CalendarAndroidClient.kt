/*
 * Serializable holder for one server client ID, serialized under the name server_client_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarAndroidClient(
    @SerialName("server_client_id")
    val serverClientId: String,
)
