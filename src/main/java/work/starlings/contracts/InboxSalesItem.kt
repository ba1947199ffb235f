package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Un touch de vendes per triar a la safata.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class InboxSalesItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxSalesItemSource = InboxSalesItemSource.SALES,
    val touch: UntriagedTouchWire,
) : InboxItem
