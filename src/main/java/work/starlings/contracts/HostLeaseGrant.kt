/*
 * Serializable lease grant carrying the host lease expiry and a millisecond delay before renewal.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostLeaseGrant(
    @SerialName("host_lease_expires_at") val hostLeaseExpiresAt: Long,
    @SerialName("renew_after_ms") val renewAfterMs: Long,
)
