/*
 * Wraps a buyer input kind as an inline value that serializes as its plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CatalogServiceBuyerInputKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val TEXT = CatalogServiceBuyerInputKind("text")
        val LINE = CatalogServiceBuyerInputKind("line")
        val EMAIL = CatalogServiceBuyerInputKind("email")

        /**
         * Any string constructs a valid kind, not only these three.
         */
        val known: List<CatalogServiceBuyerInputKind> = listOf(TEXT, LINE, EMAIL)
    }
}
