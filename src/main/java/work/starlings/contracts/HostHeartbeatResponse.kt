/*
 * Serializable heartbeat reply carrying the host lease expiry, a millisecond renewal delay and an
 * ok flag.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostHeartbeatResponse(
    @SerialName("host_lease_expires_at") val hostLeaseExpiresAt: Long,
    @SerialName("renew_after_ms") val renewAfterMs: Long,
    val ok: Boolean,
)
