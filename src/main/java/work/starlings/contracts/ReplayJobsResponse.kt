/*
 * Serializable reply whose only field, queued, carries a Long count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class ReplayJobsResponse(val queued: Long)
