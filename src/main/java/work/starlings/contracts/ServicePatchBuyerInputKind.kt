/*
 * Wraps a buyer input kind string that serializes as the bare string, with named constants and a
 * list of them.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Buyer input kind. */
@Serializable
@JvmInline
value class ServicePatchBuyerInputKind(val value: String) {
    companion object {
        val TEXT = ServicePatchBuyerInputKind("text")
        val LINE = ServicePatchBuyerInputKind("line")
        val EMAIL = ServicePatchBuyerInputKind("email")
        /**
         * Equality uses the wrapped text, so any value holding the same string equals its
         * constant.
         */
        val known = listOf(
            TEXT,
            LINE,
            EMAIL,
        )
    }
}
