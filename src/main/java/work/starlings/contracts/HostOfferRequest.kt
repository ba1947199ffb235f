/*
 * Serializable request holding one identity string under the target_identity JSON key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostOfferRequest(
  @SerialName("target_identity") val targetIdentity: String,
)
