/*
 * Wraps a device kind string, which kotlinx serialization encodes as the bare string.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class GuestClientDevice(
    public val value: String,
) {
    public companion object {
        public val DESKTOP: GuestClientDevice = GuestClientDevice("desktop")
        public val MOBILE: GuestClientDevice = GuestClientDevice("mobile")
        public val TABLET: GuestClientDevice = GuestClientDevice("tablet")

        /**
         * Holds the three named kinds; equality compares the wrapped string, so decoded values
         * match these.
         */
        public val known: List<GuestClientDevice> =
            listOf(DESKTOP, MOBILE, TABLET)
    }
}
