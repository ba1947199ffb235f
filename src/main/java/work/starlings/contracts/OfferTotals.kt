package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Totals of an offer quote: the EUR figures (the `*Eur` fields) together with
 * their mirrors in [currency], converted at [rate].
 */
@Serializable
data class OfferTotals(
    /** The offer's quote currency; every mirror amount is expressed in it. */
    val currency: String,
    /** The FX rate applied to the EUR figures. */
    val rate: Double,
    /** True iff [rate] was frozen. */
    @SerialName("rate_frozen") val rateFrozen: Boolean,
    /** True iff [rate] is only indicative. */
    val indicative: Boolean,
    @SerialName("subtotal_eur") val subtotalEur: Double,
    @SerialName("discount_pct") val discountPct: Double,
    @SerialName("discount_eur") val discountEur: Double,
    @SerialName("total_eur") val totalEur: Double,
    @SerialName("tax_pct") val taxPct: Double,
    @SerialName("tax_eur") val taxEur: Double,
    @SerialName("grand_total_eur") val grandTotalEur: Double,
    /** Mirrors of the `*Eur` amounts in [currency]. */
    val subtotal: Double,
    val discount: Double,
    val total: Double,
    val tax: Double,
    @SerialName("grand_total") val grandTotal: Double,
    /** Optional items summed, in EUR and in [currency]. */
    @SerialName("optional_total_eur") val optionalTotalEur: Double,
    @SerialName("optional_total") val optionalTotal: Double,
    /** Recurring items summed, in EUR and in [currency]. */
    @SerialName("recurring_total_eur") val recurringTotalEur: Double,
    @SerialName("recurring_total") val recurringTotal: Double,
    /** True iff no FX rate was available for [currency]. */
    @SerialName("rate_missing") val rateMissing: Boolean,
)
