/*
 * Inline value class wrapping a source string, serialized and printed as that bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class InboxQuestionItemSource(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val QUESTION: InboxQuestionItemSource = InboxQuestionItemSource("question")
        /**
         * Holds just QUESTION, yet any other string still constructs a valid source.
         */
        public val known: List<InboxQuestionItemSource> = listOf(QUESTION)
    }
}
