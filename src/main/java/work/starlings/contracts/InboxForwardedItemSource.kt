package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Source of a forwarded inbox item, serialized as a plain string.
 *
 * `"forwarded"` is the only value listed in [known].
 */
@Serializable
@JvmInline
value class InboxForwardedItemSource(val value: String) {
  /**
   * Gives the bare string, so templates print forwarded rather than the wrapper form.
   */
  override fun toString(): String = value

  companion object {
    val FORWARDED: InboxForwardedItemSource = InboxForwardedItemSource("forwarded")
    /**
     * Any string decodes; values missing here still deserialize.
     */
    val known: List<InboxForwardedItemSource> = listOf(FORWARDED)
  }
}
