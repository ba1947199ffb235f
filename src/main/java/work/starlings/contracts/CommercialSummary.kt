/*
 * Serializable summary holding a lookback window, offer count, sales and pipeline amounts, a
 * currency code and the histogram points.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps several fields to snake_case keys; newLicenses defaults to null, so input
 * without new_licenses still decodes.
 */
@Serializable
data class CommercialSummary(
    @SerialName("lookback_months") val lookbackMonths: Long,
    val offers: Long,
    @SerialName("sales_amount") val salesAmount: Double,
    @SerialName("pipeline_amount") val pipelineAmount: Double,
    @SerialName("new_licenses") val newLicenses: Long? = null,
    @SerialName("currency_code") val currencyCode: String,
    val points: List<CommercialHistogramPoint>,
)
