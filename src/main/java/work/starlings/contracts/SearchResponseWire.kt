package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The search result. [partial] is optional on the wire and defaults to null when
 * the key is absent.
 */
@Serializable
data class SearchResponseWire(
    val rows: List<SearchRowWire>,
    val partial: List<String>? = null,
)
