/*
 * Wraps a message type string in an inline value class that serializes as the bare string itself.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class HostMessageWireType(val value: String) {
    override fun toString(): String = value

    companion object {
        val RELEASE_REQUESTED = HostMessageWireType("release_requested")
        val CHANGED = HostMessageWireType("changed")
        val OFFERED = HostMessageWireType("offered")

        /**
         * Decoding accepts any string, not only these three, so callers can test membership
         * against this list.
         */
        val known: List<HostMessageWireType> = listOf(RELEASE_REQUESTED, CHANGED, OFFERED)
    }
}
