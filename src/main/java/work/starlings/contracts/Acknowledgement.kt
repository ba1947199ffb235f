package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Response that only carries an ok flag. */
@Serializable
data class Acknowledgement(
  val ok: Boolean,
)
