/*
 * Serializable request identifying one device; its JSON key is device_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRevokeRequest(
    @SerialName("device_id") val deviceId: String,
)
