/*
 * Wraps an error-class string as a serializable inline value class for broad categories such as
 * network, timeout or media; any string is accepted, and the companion lists nine predefined
 * classes.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class OperationalErrorEventErrorClass(val value: String) {
    companion object {
        val NETWORK = OperationalErrorEventErrorClass("network")
        val TIMEOUT = OperationalErrorEventErrorClass("timeout")
        val HTTP = OperationalErrorEventErrorClass("http")
        val AUTHORIZATION = OperationalErrorEventErrorClass("authorization")
        val DECODE = OperationalErrorEventErrorClass("decode")
        val UPSTREAM = OperationalErrorEventErrorClass("upstream")
        val INTERNAL = OperationalErrorEventErrorClass("internal")
        val MEDIA = OperationalErrorEventErrorClass("media")
        val UNKNOWN = OperationalErrorEventErrorClass("unknown")

        /**
         * Holds all nine constants in declaration order, placed after them so each entry is
         * already initialized.
         */
        val known = listOf(NETWORK, TIMEOUT, HTTP, AUTHORIZATION, DECODE, UPSTREAM, INTERNAL, MEDIA, UNKNOWN)
    }
}
