/*
 * Serializable claim request naming a host device; the optional if_vacant flag becomes null when
 * it is absent from decoded input.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class HostClaimRequest(
    val device: HostDevice,
    @SerialName("if_vacant")
    val ifVacant: Boolean? = null,
)
