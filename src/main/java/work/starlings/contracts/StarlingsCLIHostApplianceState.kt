/*
 * Serializable host appliance state made of two boolean flags and a detail string.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIHostApplianceState(
    @SerialName("wake_assertion_active")
    val wakeAssertionActive: Boolean,
    @SerialName("lease_healthy")
    val leaseHealthy: Boolean,
    val detail: String,
)
