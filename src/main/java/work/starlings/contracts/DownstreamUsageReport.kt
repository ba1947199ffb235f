/*
 * Serializable count of bytes received for one reporter and month, with snake_case JSON keys
 * mapped onto the camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownstreamUsageReport(
    @SerialName("reporter_id") val reporterId: String,
    @SerialName("month_start") val monthStart: Long,
    @SerialName("received_bytes") val receivedBytes: Long,
)
