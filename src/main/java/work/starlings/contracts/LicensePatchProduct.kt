package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Product of a license patch. Kept as a value class over the raw string so unknown products
 * still decode; the recognised ones are listed in [known].
 */
@JvmInline
@Serializable
value class LicensePatchProduct(val value: String) {
    companion object {
        val SIGNALS = LicensePatchProduct("signals")

        val OTHER = LicensePatchProduct("other")

        /**
         * Equality compares the wrapped string, so a decoded "signals" equals SIGNALS; unlisted
         * strings match neither entry.
         */
        val known = listOf(SIGNALS, OTHER)
    }
}
