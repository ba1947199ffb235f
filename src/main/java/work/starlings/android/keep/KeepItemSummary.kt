package work.starlings.android.keep

import kotlinx.serialization.Serializable

/** One item as a vault lists it: what it is called and what kind it is, without its secret. */
@Serializable
data class KeepItemSummary(
    val id: String,
    val name: String,
    val kind: KeepItemKind,
)
