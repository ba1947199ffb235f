/*
 * Serializable response body carrying a list of owner device summaries.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OwnerDevicesResponse(val devices: List<OwnerDeviceSummary>)
