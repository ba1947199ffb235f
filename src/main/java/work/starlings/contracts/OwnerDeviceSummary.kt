/*
 * Holds one device's summary as a kotlinx-serializable record whose multi-word fields use
 * snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without device_id, client, issued_at, renewed_at or current; the four fields that
 * default to null may be omitted.
 */
@Serializable
data class OwnerDeviceSummary(
    @SerialName("device_id") val deviceId: String,
    val client: NativeClient,
    val label: String? = null,
    val platform: OwnerDeviceSummaryPlatform? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("version_seen_at") val versionSeenAt: Long? = null,
    @SerialName("issued_at") val issuedAt: Long,
    @SerialName("renewed_at") val renewedAt: Long,
    val current: Boolean,
)
