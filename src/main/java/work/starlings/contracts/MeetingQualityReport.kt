/*
 * Holds a serializable report of one client's meeting connection quality, with millisecond
 * durations per quality level, total connected time, reconnect count and worst quality reached.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer writes the counters under snake_case keys from SerialName, while client
 * and worst quality serialize through their own value types.
 */
@Serializable
data class MeetingQualityReport(
    val client: PeerClientValue,
    @SerialName("connected_ms") val connectedMs: Long,
    @SerialName("excellent_ms") val excellentMs: Long,
    @SerialName("good_ms") val goodMs: Long,
    @SerialName("poor_ms") val poorMs: Long,
    @SerialName("lost_ms") val lostMs: Long,
    @SerialName("reconnect_count") val reconnectCount: Long,
    @SerialName("worst_quality") val worstQuality: ConnectionQualityValue,
)
