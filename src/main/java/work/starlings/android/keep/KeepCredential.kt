package work.starlings.android.keep

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepCredential(
    val token: String,
    @SerialName("expires_at") val expiresAt: String,
    val email: String,
    @SerialName("api_endpoint") val apiEndpoint: String,
    @SerialName("keep_origin") val keepOrigin: String,
) {
    /**
     * Leaves out the token and endpoints so printing a credential never shows the token.
     */
    override fun toString(): String = "KeepCredential(email=$email, expiresAt=$expiresAt)"

    /**
     * True when the credential expires within a week or its expiry can't be parsed,
     * so a re-auth should be offered.
     */
    fun expiresSoon(nowMs: Long = System.currentTimeMillis()): Boolean {
        val expiresMs = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull() ?: return true
        val sevenDaysMs = 7L * 24 * 60 * 60 * 1000
        // An already expired credential gives a negative difference, so it also counts as expiring
        // soon.
        return expiresMs - nowMs < sevenDaysMs
    }
}
