/*
 * Wraps one ThreadSummaryWire under a thread property, serializable through kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadResponse(val thread: ThreadSummaryWire)
