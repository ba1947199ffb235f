/*
 * Wraps where an Inference's compute ran as any string, naming three known values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Where the compute for an Inference ran. */
@JvmInline
@Serializable
value class AIProvenanceWhere(val value: String) {
  companion object {
    val DEVICE = AIProvenanceWhere("device")
    val STARLINGS_CLOUDFLARE = AIProvenanceWhere("starlings_cloudflare")
    val THIRD_PARTY = AIProvenanceWhere("third_party")

    /**
     * Lists the three named values; any other string still constructs and deserializes without
     * error.
     */
    val known = listOf(
      DEVICE,
      STARLINGS_CLOUDFLARE,
      THIRD_PARTY,
    )
  }
}
