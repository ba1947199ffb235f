/*
 * Serializable record pairing a required `at` string with an optional email defaulting to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class OfferDecisionResponseViewsItem(
    public val at: String,
    public val email: String? = null,
)
