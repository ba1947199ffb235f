/*
 * Inline string wrapper that serializes as a bare string, so values beyond the predefined
 * constants still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class InboxCommercialItemEvent(
    val value: String,
) {
    /**
     * Yields "offer_expiring" rather than InboxCommercialItemEvent(value=offer_expiring).
     */
    override fun toString(): String = value

    companion object {
        val OFFER_EXPIRING = InboxCommercialItemEvent("offer_expiring")
        val LICENSE_RENEWAL = InboxCommercialItemEvent("license_renewal")

        /**
         * Only the two predefined events; decoded unknown values are absent.
         */
        val known = listOf(
            OFFER_EXPIRING,
            LICENSE_RENEWAL,
        )
    }
}
