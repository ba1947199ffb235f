/*
 * Two release actions, each serialized under a name equal to its value.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ThreadReleaseAction(val value: String) {
  @SerialName("approve") APPROVE("approve"),
  @SerialName("end") END("end");

  /**
   * Prints the wire value instead of the constant name.
   */
  override fun toString(): String = value
}
