/*
 * Serializable inbox item that pairs a pending calendar event with a key and a Long at value, and
 * whose source defaults to forwarded.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxForwardedItem(
    val key: String,
    val at: Long,
    // Always written out, even when it equals the default.
    @EncodeDefault val source: InboxForwardedItemSource = InboxForwardedItemSource.FORWARDED,
    val event: PendingCalendarEvent,
) : InboxItem
