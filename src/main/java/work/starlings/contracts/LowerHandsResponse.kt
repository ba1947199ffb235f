/*
 * Serializable response carrying a single Long count under the name lowered.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class LowerHandsResponse(val lowered: Long)
