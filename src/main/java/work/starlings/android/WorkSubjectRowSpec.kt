package work.starlings.android

/**
 * The observable shape of one work subject row: presence marks, text weight and ink, trailing mark
 * and accessibility label.
 *
 * A muted row stays present: only the ink relaxes, and the unread mark is suppressed.
 */
data class WorkSubjectRowSpec(
    /** The unread mark: an unread subject that is not muted. */
    val showsUnread: Boolean,
    /** Shown on a starred row. */
    val showsStarBadge: Boolean,
    val weight: Weight,
    val ink: Ink,
    val trailing: Trailing,
    val accessibilityLabel: String,
) {
    enum class Weight(val wire: String) { SEMIBOLD("semibold"), MEDIUM("medium"), REGULAR("regular") }
    enum class Ink(val wire: String) { PRIMARY("primary"), SECONDARY("secondary") }
    enum class Trailing(val wire: String) { UNREAD_DOT("unreadDot"), NONE("none") }

    companion object {
        fun of(
            title: String,
            hasUnread: Boolean,
            isStarred: Boolean,
            isMuted: Boolean,
            isSubdued: Boolean,
        ): WorkSubjectRowSpec {
            // Muting hides the unread mark, dot and label text even when there is unread.
            val showsUnread = hasUnread && !isMuted
            val quiet = isSubdued || isMuted
            // A shown unread wins over quiet, so a subdued unread row is still semibold.
            val weight = when {
                showsUnread -> Weight.SEMIBOLD
                quiet -> Weight.REGULAR
                else -> Weight.MEDIUM
            }
            // A subdued row with a shown unread keeps primary ink.
            val ink = if (quiet && !showsUnread) Ink.SECONDARY else Ink.PRIMARY
            val trailing = if (showsUnread) Trailing.UNREAD_DOT else Trailing.NONE
            // For example, "Plans" that is starred, muted and unread reads "Plans, starred,
            // muted".
            val label = buildString {
                append(title)
                if (showsUnread) append(", unread message")
                if (isStarred) append(", starred")
                if (isMuted) append(", muted")
            }
            return WorkSubjectRowSpec(showsUnread, isStarred, weight, ink, trailing, label)
        }
    }
}
