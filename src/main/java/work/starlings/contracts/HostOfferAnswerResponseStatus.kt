/*
 * Wraps a raw status string and serializes it as a bare string, so values other than the two
 * predefined ones still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class HostOfferAnswerResponseStatus(val value: String) {
  override fun toString(): String = value

  companion object {
    val ACCEPTED = HostOfferAnswerResponseStatus("accepted")
    val DECLINED = HostOfferAnswerResponseStatus("declined")

    /**
     * Holds only the predefined statuses; a decoded status may be absent from this list.
     */
    val known: List<HostOfferAnswerResponseStatus> = listOf(
      ACCEPTED,
      DECLINED,
    )
  }
}
