/*
 * Wraps the submission source tag as an inline string, serialized as the bare string, with one
 * predefined value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class InboxSubmissionItemSource(public val value: String) {
    public companion object {
        public val SUBMISSION: InboxSubmissionItemSource = InboxSubmissionItemSource("submission")
        /**
         * Holds only the predefined tags, though the constructor accepts any string.
         */
        public val known: List<InboxSubmissionItemSource> = listOf(SUBMISSION)
    }
}
