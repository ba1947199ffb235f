/*
 * Heartbeat payload whose client, timezone and version fields each default to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PeerHeartbeatRequest(
    val client: PeerHeartbeatRequestClient? = null,
    val timezone: String? = null,
    val version: String? = null,
)
