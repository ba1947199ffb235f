package work.starlings.contracts

import kotlinx.serialization.Serializable

/** One result row. [image] is optional and defaults to null. */
@Serializable
data class SearchRowWire(
    val kind: SearchRowWireKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val door: String,
    val image: String? = null,
)
