/*
 * Carries a payment rail as an inline string serialized unchanged, so decoded values other than
 * invoice and stripe still construct.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Payment rail.
 *
 * - invoice: invoice payment.
 * - stripe:  Stripe payment.
 */
@Serializable
@JvmInline
value class LicensePatchPaymentType(val value: String) {
  companion object {
    val INVOICE: LicensePatchPaymentType = LicensePatchPaymentType("invoice")
    val STRIPE: LicensePatchPaymentType = LicensePatchPaymentType("stripe")

    /**
     * Lists both named rails, and equality compares the wrapped string case by case.
     */
    val known: List<LicensePatchPaymentType> = listOf(
      LicensePatchPaymentType("invoice"),
      LicensePatchPaymentType("stripe"),
    )
  }
}
