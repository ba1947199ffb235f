package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Response envelope holding the sent message. */
@Serializable
public data class SentMessageResponse(
  public val message: ThreadMessageWire,
)
