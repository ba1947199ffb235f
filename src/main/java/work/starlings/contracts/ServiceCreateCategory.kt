/*
 * Wraps a service category string that serializes as the bare string, so any string decodes, not
 * just the constants below.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Service category. */
@Serializable
@JvmInline
value class ServiceCreateCategory(val value: String) {
    companion object {
        val VISUALIZATION = ServiceCreateCategory("visualization")
        val ARCHITECTURE = ServiceCreateCategory("architecture")
        val SIGNALS = ServiceCreateCategory("signals")
        /**
         * Membership checks against this list compare the wrapped text exactly, case included.
         */
        val known = listOf(
            VISUALIZATION,
            ARCHITECTURE,
            SIGNALS,
        )
    }
}
