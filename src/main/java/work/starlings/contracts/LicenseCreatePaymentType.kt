/*
 * Inline wrapper for a payment-type string, serialized as that plain string, with no check on its
 * content.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LicenseCreatePaymentType(
    val value: String,
) {
    companion object {
        val INVOICE = LicenseCreatePaymentType("invoice")
        val STRIPE = LicenseCreatePaymentType("stripe")

        /**
         * Holds just the two named constants.
         */
        val known: List<LicenseCreatePaymentType> = listOf(INVOICE, STRIPE)
    }
}
