/*
 * Wraps the error class string of a guest operational error event in a serializable inline value
 * class, which kotlinx.serialization writes as the bare string. Companion constants name the
 * predefined classes and gather them into one list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class GuestOperationalErrorEventErrorClass(
    public val value: String,
) {
    public companion object {
        public val NETWORK: GuestOperationalErrorEventErrorClass = GuestOperationalErrorEventErrorClass("network")
        public val TIMEOUT: GuestOperationalErrorEventErrorClass = GuestOperationalErrorEventErrorClass("timeout")
        public val HTTP: GuestOperationalErrorEventErrorClass = GuestOperationalErrorEventErrorClass("http")
        public val DECODE: GuestOperationalErrorEventErrorClass = GuestOperationalErrorEventErrorClass("decode")
        public val UNKNOWN: GuestOperationalErrorEventErrorClass = GuestOperationalErrorEventErrorClass("unknown")

        /**
         * Lists all five predefined classes. Any other string, such as "dns", is still accepted by
         * the constructor and is simply absent here.
         */
        public val known: List<GuestOperationalErrorEventErrorClass> = listOf(
            NETWORK,
            TIMEOUT,
            HTTP,
            DECODE,
            UNKNOWN
        )
    }
}
