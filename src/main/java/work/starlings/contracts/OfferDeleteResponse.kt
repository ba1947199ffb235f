/*
 * Serializable deletion response carrying a deleted flag and the id concerned.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OfferDeleteResponse(
    public val deleted: Boolean,
    public val id: String,
)
