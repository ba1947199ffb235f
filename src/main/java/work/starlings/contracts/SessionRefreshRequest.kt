/*
 * Serializable request carrying a refresh token; client and device fields default to null, so
 * their JSON keys are optional when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class SessionRefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
    val client: NativeClient? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
)
