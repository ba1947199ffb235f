package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * A search hit.
 */
@Serializable
data class CoreSearchResult(
    val entity: String,
    val id: String,
    val name: String,
    val description: String? = null,
    val status: String? = null,
    val imageUrl: String? = null,
    val href: String = "",
)
