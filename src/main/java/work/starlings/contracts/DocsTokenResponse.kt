/*
 * Holds a token reply for kotlinx.serialization, where expires_at maps to expiresAt and origin may
 * be left out of the input, decoding as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsTokenResponse(
    val token: String,
    val scopes: List<String>,
    @SerialName("expires_at") val expiresAt: String,
    val email: String,
    val origin: String? = null,
)
