/*
 * Serializable suggest result that holds only a queued count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class GranolaSuggestResponse(
  val queued: Long,
)
