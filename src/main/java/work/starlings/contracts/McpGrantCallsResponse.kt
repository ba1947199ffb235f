/*
 * Serializable wrapper carrying a list of McpCallEntry values under the JSON key "calls".
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class McpGrantCallsResponse(
    val calls: List<McpCallEntry>,
)
