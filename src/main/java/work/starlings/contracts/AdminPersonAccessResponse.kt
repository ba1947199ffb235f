/*
 * Serialized reply for one email: revoked flag plus device sign-out count, keyed
 * devices_signed_out in JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminPersonAccessResponse(
    val email: String,
    val revoked: Boolean,
    @SerialName("devices_signed_out") val devicesSignedOut: Long,
)
