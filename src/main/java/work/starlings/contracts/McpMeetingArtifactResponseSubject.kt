/*
 * Serializable subject of a meeting artifact response, carrying one required door string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class McpMeetingArtifactResponseSubject(
    val door: String,
)
