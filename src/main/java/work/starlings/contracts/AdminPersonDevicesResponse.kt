/*
 * Serialized reply pairing one email with that person's device summaries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AdminPersonDevicesResponse(
    val email: String,
    val devices: List<OwnerDeviceSummary>,
)
