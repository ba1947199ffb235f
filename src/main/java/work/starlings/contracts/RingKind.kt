/*
 * Wraps a ring kind string in a serializable inline class, encoded as the bare string, so kinds
 * outside the predefined list still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** String-backed ring kind; [known] lists the predefined values. */
@Serializable
@JvmInline
public value class RingKind(
  public val value: String,
) {
  /**
   * Yields the raw string instead of a wrapped form.
   */
  override fun toString(): String = value

  public companion object {
    public val WAVE: RingKind = RingKind("wave")
    public val CALL: RingKind = RingKind("call")
    public val AGENT_START: RingKind = RingKind("agent_start")

    public val known: List<RingKind> = listOf(
        WAVE,
        CALL,
        AGENT_START,
    )
  }
}
