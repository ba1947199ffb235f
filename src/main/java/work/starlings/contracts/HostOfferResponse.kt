/*
 * Serializable offer payload carrying a status, a target identity and an expiry in milliseconds.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in enables EncodeDefault, so status is written even when left at OFFERED.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HostOfferResponse(
    @EncodeDefault val status: HostOfferResponseStatus = HostOfferResponseStatus.OFFERED,
    @SerialName("target_identity") val targetIdentity: String,
    @SerialName("expires_in_ms") val expiresInMs: Long
)
