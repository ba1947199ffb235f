/*
 * Carries a request as kotlinx-serialized JSON, mapping three snake_case keys onto camelCase
 * properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only expires_in_seconds may be omitted, becoming null; any other missing key fails decoding.
 */
@Serializable
data class ThreadReleaseRequest(
    @SerialName("request_id")
    val requestId: String,
    val vault: String,
    val item: String,
    val task: String,
    val reason: String,
    @SerialName("expires_in_seconds")
    val expiresInSeconds: Long? = null,
    @SerialName("session_public_key")
    val sessionPublicKey: String,
)
