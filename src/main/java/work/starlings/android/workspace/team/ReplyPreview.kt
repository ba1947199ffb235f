package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

/** What a reply's quote block shows: author + text, or a body-free state
 *  when the original can't be quoted. */
data class ReplyPreview(val author: Author, val text: Text) {
    sealed interface Author {
        data class Named(val shortName: String) : Author
        data object EarlierMessage : Author
    }

    sealed interface Text {
        data class Quote(val line: String) : Text
        data object Message : Text
        data object Attachment : Text
        data object Withdrawn : Text
        data object None : Text
    }

    companion object {
        /** Longest quote, in code points, before it is cut with an ellipsis. */
        const val MAX_CHARACTERS = 120

        fun resolve(parent: ThreadMessageWire?): ReplyPreview {
            // With no parent there is nothing to attribute or quote, so the block shows only an
            // earlier-message state.
            if (parent == null) return ReplyPreview(Author.EarlierMessage, Text.None)
            val author = Author.Named(parent.senderShortName)
            if (parent.isWithdrawn()) return ReplyPreview(author, Text.Withdrawn)
            // Whitespace runs collapse to single spaces and the ends are trimmed, e.g. "  hi\n\n
            // there " → "hi there". All-whitespace text ends up empty.
            val line = parent.text
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            val text = when {
                // A null attachment list counts as none.
                line.isEmpty() ->
                    if (parent.attachments.isNullOrEmpty()) Text.Message else Text.Attachment
                // Counted in code points so a surrogate pair is never split: 119 are kept, and the
                // ellipsis makes 120.
                line.codePointCount(0, line.length) > 120 ->
                    Text.Quote(line.substring(0, line.offsetByCodePoints(0, 119)) + "…")
                else -> Text.Quote(line)
            }
            return ReplyPreview(author, text)
        }
    }
}
