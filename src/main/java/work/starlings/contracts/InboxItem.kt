package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An entry in the inbox.
 */
@Serializable(with = InboxItemSerializer::class)
sealed interface InboxItem {
    /** Fallback for an item kind this build doesn't know; keeps the raw JSON. */
    data class Other(val raw: JsonObject) : InboxItem
}
