/*
 * Wraps an inbox item's source tag as a bare serialized string, with one predefined comment value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class InboxCommentItemSource(val value: String) {
    override fun toString(): String = value
    companion object {
        val COMMENT = InboxCommentItemSource("comment")
        /**
         * Decoding still accepts strings missing from this list.
         */
        val known: List<InboxCommentItemSource> = listOf(
            COMMENT,
        )
    }
}
