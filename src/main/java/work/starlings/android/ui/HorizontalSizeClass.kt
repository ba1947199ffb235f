package work.starlings.android.ui

/**
 * The kind of horizontal space this device renders into.
 */
enum class HorizontalSizeClass {
    /**
     * Declaration order sets the ordinal, so COMPACT comes before REGULAR.
     */
    COMPACT,
    REGULAR,
}
