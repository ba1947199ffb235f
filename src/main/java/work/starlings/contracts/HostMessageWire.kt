/*
 * Models a versioned host message for kotlinx.serialization; the three optional identity and name
 * fields default to null when their snake_case keys are absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostMessageWire(
    val version: Long,
    val type: HostMessageWireType,
    @SerialName("host_identity") val hostIdentity: String? = null,
    @SerialName("target_identity") val targetIdentity: String? = null,
    @SerialName("from_name") val fromName: String? = null,
)
