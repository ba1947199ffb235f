package work.starlings.android.ui

/** The presence dot's meaning, independent of how it is drawn. */
enum class PresenceDot {
    IN_MEETING,
    BUSY,
    AVAILABLE,
    ACTIVE,
    DND,
    NONE,
}
