/*
 * Wraps a commercial inbox item source string in an inline value class.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class InboxCommercialItemSource(
    public val value: String,
) {
    public companion object {
        public val COMMERCIAL: InboxCommercialItemSource = InboxCommercialItemSource("commercial")

        /**
         * COMMERCIAL is the only entry listed here.
         */
        public val known: List<InboxCommercialItemSource> =
            listOf(
                COMMERCIAL,
            )
    }
}
