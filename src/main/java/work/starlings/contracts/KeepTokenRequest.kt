package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request for a Keep access token.
 *
 * @property deviceName optional name of the requesting device; left out of the payload when null.
 */
@Serializable
data class KeepTokenRequest(
    @SerialName("device_name")
    val deviceName: String? = null,
)
