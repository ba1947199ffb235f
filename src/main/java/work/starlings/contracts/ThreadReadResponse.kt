/*
 * Response body with a success flag and a read time carried under the read_at key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadReadResponse(
  val ok: Boolean,
  @SerialName("read_at") val readAt: Long
)
