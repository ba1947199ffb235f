/*
 * Wraps a source string in a typed value serialized as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class InboxCardItemSource(val value: String) {
    companion object {
        val CARD: InboxCardItemSource = InboxCardItemSource("card")

        /**
         * Holds only CARD, though the constructor accepts any string.
         */
        val known: List<InboxCardItemSource> = listOf(
            CARD,
        )
    }
}
