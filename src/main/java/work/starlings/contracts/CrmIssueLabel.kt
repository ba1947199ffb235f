/*
 * Serializable label: name required; omitted color or description decode as null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmIssueLabel(
  val name: String,
  val color: String? = null,
  val description: String? = null,
)
