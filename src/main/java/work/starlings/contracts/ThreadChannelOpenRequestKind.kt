/*
 * Wraps a kind string in a value class that serializes as the bare string, so values outside the
 * listed constants still decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class ThreadChannelOpenRequestKind(val value: String) {
  /**
   * Returns the raw string, e.g. "team".
   */
  override fun toString(): String = value

  companion object {
    val TEAM: ThreadChannelOpenRequestKind = ThreadChannelOpenRequestKind("team")
    val known: List<ThreadChannelOpenRequestKind> = listOf(TEAM)
  }
}
