package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxNoteItem(
    val key: String,
    val at: Long,
    // Always written so the discriminator is present on the wire.
    @EncodeDefault
    val source: InboxNoteItemSource = InboxNoteItemSource.NOTE,
    val note: QuickNote,
) : InboxItem
