/*
 * Start request whose device and room are both optional and default to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class HostSessionStartRequest(
    val device: HostDevice? = null,
    val room: String? = null
)
