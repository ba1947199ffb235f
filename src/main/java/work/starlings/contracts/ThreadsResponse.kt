/*
 * Serializable response that wraps thread summaries in a single required threads list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadsResponse(
    val threads: List<ThreadSummaryWire>,
)
