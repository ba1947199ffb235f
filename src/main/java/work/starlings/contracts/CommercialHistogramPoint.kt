/*
 * Serializable record for one histogram bucket: an identifying key, a display label, and total,
 * positive and negative amounts.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CommercialHistogramPoint(
    val key: String,
    val label: String,
    val total: Double,
    val positive: Double,
    val negative: Double,
)
