/*
 * Types group-type strings the same way, so serialization emits the plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ServicePatchGroupType(val value: String) {
    companion object {
        /**
         * Equality compares the wrapped string case-sensitively, so "Base" differs from "base".
         */
        val BASE = ServicePatchGroupType("Base")
        val LICENSE = ServicePatchGroupType("License")
        val RESEARCH = ServicePatchGroupType("Research")
        val OPTIONAL = ServicePatchGroupType("Optional")

        val known = listOf(
            BASE,
            LICENSE,
            RESEARCH,
            OPTIONAL,
        )
    }
}
