/*
 * Types category strings, serialized as the bare string, with named constants for expected values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ServicePatchCategory(val value: String) {
    companion object {
        val VISUALIZATION = ServicePatchCategory("visualization")
        val ARCHITECTURE = ServicePatchCategory("architecture")
        val SIGNALS = ServicePatchCategory("signals")

        /**
         * Other strings still construct and decode; this lists only the named constants.
         */
        val known = listOf(
            VISUALIZATION,
            ARCHITECTURE,
            SIGNALS,
        )
    }
}
