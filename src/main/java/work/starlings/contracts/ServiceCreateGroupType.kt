/*
 * Wraps a group type string that serializes as the bare string, with named constants and a list of
 * them.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Service group type. */
@Serializable
@JvmInline
value class ServiceCreateGroupType(val value: String) {
    companion object {
        /**
         * These values are capitalized, unlike the other option types, and matching is
         * case-sensitive.
         */
        val BASE = ServiceCreateGroupType("Base")
        val LICENSE = ServiceCreateGroupType("License")
        val RESEARCH = ServiceCreateGroupType("Research")
        val OPTIONAL = ServiceCreateGroupType("Optional")
        val known = listOf(
            BASE,
            LICENSE,
            RESEARCH,
            OPTIONAL,
        )
    }
}
