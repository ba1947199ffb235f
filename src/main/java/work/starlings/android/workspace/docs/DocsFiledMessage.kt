package work.starlings.android.workspace.docs

/** The outcome of a filing act. */
sealed interface DocsFiledMessage {
    /** Moved into a folder, given a category, or added to a work subject. */
    data class FiledIn(val place: String, val changed: Int) : DocsFiledMessage

    /** Removed from a work subject. */
    data class TakenOff(val place: String, val changed: Int) : DocsFiledMessage

    /** Category cleared. */
    data class CategoryCleared(val changed: Int) : DocsFiledMessage
}
