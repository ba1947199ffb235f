package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An inbox item framing a booking lifecycle change — created, moved, or removed — whose `booking`
 * carries the decoded booking.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxBookingItem(
    val key: String,
    val at: Long,
    // Always written out, even when it holds the default.
    @EncodeDefault
    val source: InboxBookingItemSource = InboxBookingItemSource.BOOKING,
    val change: InboxBookingChange,
    val booking: InboxBooking,
    @SerialName("event_key")
    val eventKey: String? = null,
) : InboxItem
