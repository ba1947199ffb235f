/*
 * Wraps a product slug in an inline class serialized as the plain string, and accepts any value.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Product slug.
 */
@Serializable
@JvmInline
value class LicenseCreateProduct(val value: String) {
  companion object {
    val SIGNALS: LicenseCreateProduct = LicenseCreateProduct("signals")
    val OTHER: LicenseCreateProduct = LicenseCreateProduct("other")

    /**
     * Builds fresh instances, yet they equal SIGNALS and OTHER by value.
     */
    val known: List<LicenseCreateProduct> = listOf(
      LicenseCreateProduct("signals"),
      LicenseCreateProduct("other"),
    )
  }
}
