/*
 * Serializable chat message with required author and text; the optional timestamp uses JSON key
 * at_ms.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveReaderRequestChatItem(
  val author: String,
  val text: String,
  @SerialName("at_ms") val atMs: Patch<Long> = Patch.Omit,
)
