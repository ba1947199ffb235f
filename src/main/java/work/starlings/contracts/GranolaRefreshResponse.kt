/*
 * Serializable refresh result giving counts of items added and pages.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class GranolaRefreshResponse(
  val added: Long,
  val pages: Long,
)
