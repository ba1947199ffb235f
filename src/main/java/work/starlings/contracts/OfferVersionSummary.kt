package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary of one previously sent version of an offer.
 */
@Serializable
public data class OfferVersionSummary(
    val version: Long,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("sent_by") val sentBy: String? = null,
    val currency: String,
    val rate: Double,
    @SerialName("total_eur") val totalEur: Double? = null,
)
