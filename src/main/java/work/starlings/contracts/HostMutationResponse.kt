/*
 * Serializable host mutation result; the two identities default to null when absent, while status
 * and lease expiry are required.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class HostMutationResponse(
  val status: HostMutationResponseStatus,
  @SerialName("host_identity")
  val hostIdentity: String? = null,
  @SerialName("pending_identity")
  val pendingIdentity: String? = null,
  @SerialName("host_lease_expires_at")
  val hostLeaseExpiresAt: Long,
)
