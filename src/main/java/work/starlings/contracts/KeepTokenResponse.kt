package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response carrying a Keep access token.
 *
 * @property token the access token.
 * @property expiresAt the token's expiry time.
 * @property email the account the token was issued for.
 * @property origin optional origin sent along with the token; null when the response lacks it.
 */
@Serializable
data class KeepTokenResponse(
    val token: String,
    @SerialName("expires_at")
    val expiresAt: String,
    val email: String,
    val origin: String? = null,
)
