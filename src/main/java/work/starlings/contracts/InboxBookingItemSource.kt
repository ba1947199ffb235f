package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The source of a booking lifecycle inbox item. Modeled as a String-backed value class so it
 * serializes to a plain string while giving callers the known set plus room for unknown values.
 */
@Serializable
@JvmInline
value class InboxBookingItemSource(val value: String) {

    companion object {
        val BOOKING = InboxBookingItemSource("booking")

        /**
         * Holds only BOOKING. Decoded sources outside this list still deserialize.
         */
        val known: List<InboxBookingItemSource> = listOf(BOOKING)
    }

    /**
     * Yields the bare string, e.g. "booking".
     */
    override fun toString(): String = value
}
