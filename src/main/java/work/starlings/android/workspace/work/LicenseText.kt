/*
 * Maps raw license record codes for product, plan, payment and billing interval to localized
 * strings from Android resources. Each function matches known codes with a when, and returns any
 * other code unchanged.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources

import work.starlings.android.R

/**
 * Localized labels for license record values. A value without a known label is shown as it is.
 */
internal object LicenseText {
    /**
     * A null product gets the same label as "other"; an unknown non-null value such as "custom"
     * comes back as "custom".
     */
    fun product(
        r: Resources,
        value: String?,
    ): String =
        when (value) {
            "signals" -> r.getString(R.string.work_license_product_signals)
            "other", null -> r.getString(R.string.work_license_product_other)
            else -> value
        }

    fun plan(
        r: Resources,
        value: String,
    ): String =
        when (value) {
            "starter" -> r.getString(R.string.work_license_plan_starter)
            "partner" -> r.getString(R.string.work_license_plan_partner)
            "pro" -> r.getString(R.string.work_license_plan_pro)
            else -> value
        }

    fun payment(
        r: Resources,
        value: String,
    ): String =
        when (value) {
            "invoice" -> r.getString(R.string.work_license_payment_invoice)
            "stripe" -> r.getString(R.string.work_license_payment_stripe)
            else -> value
        }

    /**
     * one_time is matched exactly, so a value such as "one-time" is shown raw.
     */
    fun interval(
        r: Resources,
        value: String,
    ): String =
        when (value) {
            "month" -> r.getString(R.string.work_license_interval_month)
            "year" -> r.getString(R.string.work_license_interval_year)
            "one_time" -> r.getString(R.string.work_license_interval_one_time)
            else -> value
        }
}
