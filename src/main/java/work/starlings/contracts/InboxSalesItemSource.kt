/*
 * Wraps a sales inbox item's origin string as an inline value that serializes as the bare string;
 * SALES is InboxSalesItem's default, and known holds only it.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** L'origen d'un [InboxSalesItem] — un valor del vocabulari. */
@JvmInline
@Serializable
public value class InboxSalesItemSource(public val value: String) {
    public companion object {
        public val SALES: InboxSalesItemSource = InboxSalesItemSource("sales")
        public val known: List<InboxSalesItemSource> = listOf(SALES)
    }

    override fun toString(): String = value
}
