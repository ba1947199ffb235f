/*
 * Wraps a list of search results as serializable data under a data key.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreSearchEnvelope(
    val data: List<CoreSearchResult>
)
