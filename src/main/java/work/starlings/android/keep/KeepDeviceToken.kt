/*
 * Holds a device token record for kotlinx.serialization, mapping snake_case serial names onto the
 * properties.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only lastUsedAt and revokedAt have defaults, so only those keys may be absent when decoding.
 */
@Serializable
data class KeepDeviceToken(
    val id: String,
    val name: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_used_at") val lastUsedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("revoked_at") val revokedAt: String? = null,
)
