/*
 * Serializable wrapper exposing a list of McpGrant entries under the JSON key grants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class McpGrantsResponse(val grants: List<McpGrant>)
