/*
 * Inline value class around a status string; it serializes as the bare string and can hold any
 * value, not only the listed constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class HostMutationResponseStatus(public val value: String) {
  override fun toString(): String = value

  public companion object {
    public val HOST: HostMutationResponseStatus = HostMutationResponseStatus("host")

    public val RELEASE_REQUESTED: HostMutationResponseStatus = HostMutationResponseStatus("release_requested")

    public val RELEASED: HostMutationResponseStatus = HostMutationResponseStatus("released")

    /**
     * The three predefined statuses, useful for telling unrecognized strings apart.
     */
    public val known: List<HostMutationResponseStatus> =
        listOf(HOST, RELEASE_REQUESTED,
        RELEASED)
  }
}
