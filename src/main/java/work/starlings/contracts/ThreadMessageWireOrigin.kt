package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Wire `origin` values a `ThreadMessageWire` carries. Any string is accepted;
 * `known` lists the predefined ones.
 */
@JvmInline
@Serializable
value class ThreadMessageWireOrigin(val value: String) {
    companion object {
        val SLACK: ThreadMessageWireOrigin = ThreadMessageWireOrigin("slack")
        val GUEST: ThreadMessageWireOrigin = ThreadMessageWireOrigin("guest")
        val PEER: ThreadMessageWireOrigin = ThreadMessageWireOrigin("peer")
        val APP: ThreadMessageWireOrigin = ThreadMessageWireOrigin("app")

        /**
         * Only the four predefined origins; a decoded origin absent from this list is still valid,
         * and equality compares the wrapped string.
         */
        val known: List<ThreadMessageWireOrigin> = listOf(SLACK, GUEST, PEER, APP)
    }
}
