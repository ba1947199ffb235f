/*
 * Wraps a buyer input kind for service creation in a string value class that serializes as the
 * bare string. The companion names three kinds and lists them in known, yet other strings still
 * decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Wire-matching buyer-provided input kind for service creation. */
@JvmInline
@Serializable
public value class ServiceCreateBuyerInputKind(public val value: String) {
  override fun toString(): String = value

  public companion object {
    public val TEXT: ServiceCreateBuyerInputKind = ServiceCreateBuyerInputKind("text")
    public val LINE: ServiceCreateBuyerInputKind = ServiceCreateBuyerInputKind("line")
    public val EMAIL: ServiceCreateBuyerInputKind = ServiceCreateBuyerInputKind("email")

    /** Known wire values for [ServiceCreateBuyerInputKind]. */
    public val known: List<ServiceCreateBuyerInputKind> = listOf(
      TEXT,
      LINE,
      EMAIL,
    )
  }
}
