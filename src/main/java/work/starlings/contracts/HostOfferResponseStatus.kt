/*
 * Inline value class that serializes as its bare string, so statuses outside known still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class HostOfferResponseStatus(val value: String) {
    override fun toString(): String = value

    companion object {
        val OFFERED = HostOfferResponseStatus("offered")
        val known: List<HostOfferResponseStatus> = listOf(OFFERED)
    }
}
