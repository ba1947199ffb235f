package work.starlings.android.core

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The durable Core credential.
 *
 * `expiresAt` is an RFC 3339 instant string, kept as the raw wire string rather than
 * parsed to a date, so it can never fail to decode.
 */
@Serializable
data class CoreCredential(
    val token: String,
    val scopes: List<String> = emptyList(),
    @SerialName("expires_at") val expiresAt: String,
    val email: String,
    @SerialName("api_endpoint") val apiEndpoint: String,
    @SerialName("core_origin") val coreOrigin: String,
) {
    /** Parsed expiry, or `null` if [expiresAt] is not a parseable RFC 3339 instant. */
    val expiry: Instant?
        get() = runCatching { Instant.parse(expiresAt) }.getOrNull()

    /** True when the credential should be renewed — already expired, unparseable, or
     *  under a week left ([nowMs] injectable for tests). */
    fun expiresSoon(nowMs: Long = System.currentTimeMillis()): Boolean {
        // An unparseable expiry is treated as due for renewal.
        val expiry = expiry ?: return true
        // A past expiry gives a negative difference and counts too; three days left returns true.
        return expiry.toEpochMilli() - nowMs < RENEW_WITHIN_MS
    }

    companion object {
        private const val RENEW_WITHIN_MS = 7L * 24 * 60 * 60 * 1000 // 1 week
    }

    /**
     * Leaves out the token so printing or logging a credential never shows it.
     */
    override fun toString() = "CoreCredential(email=$email, expiresAt=$expiresAt)"
}
