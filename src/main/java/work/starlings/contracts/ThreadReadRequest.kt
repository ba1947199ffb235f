/*
 * Request body with an optional at value, which becomes null when the JSON omits it.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReadRequest(
  val at: Long? = null
)
