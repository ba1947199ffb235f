/*
 * Carries one versioned, id-tagged command whose arguments are string values keyed by name.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIRequest(
    val version: Long,
    val id: String,
    val command: String,
    val arguments: Map<String, String>,
)
