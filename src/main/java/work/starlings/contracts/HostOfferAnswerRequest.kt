/*
 * Serializable request holding one required accept flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class HostOfferAnswerRequest(
  val accept: Boolean,
)
