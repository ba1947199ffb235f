/*
 * Serializable wrapper pairing a list of offers with a truncation flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OffersResponse(
    val offers: List<CrmOffer>,
    val truncated: Boolean,
)
