/*
 * Serializable request with name and email; JSON keys match property names.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DevelopmentSessionRequest(
    val name: String,
    val email: String,
)
