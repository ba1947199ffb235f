/*
 * Token response model; all four fields lack defaults, and expiresAt maps the key expires_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoreTokenResponse(
    val token: String,
    val scopes: List<String>,
    @SerialName("expires_at")
    val expiresAt: String,
    val email: String,
)
