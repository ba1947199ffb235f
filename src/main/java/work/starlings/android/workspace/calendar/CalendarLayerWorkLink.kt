package work.starlings.android.workspace.calendar

/** A record a layer item connects to. */
sealed interface CalendarLayerWorkLink {
    /** The record the work is about; [name] may be missing. */
    data class Subject(val kind: String, val name: String?, override val path: String) : CalendarLayerWorkLink

    /** A link into Mine. */
    data class Mine(override val path: String) : CalendarLayerWorkLink

    /**
     * Both cases fill this from their constructor, so every link has a path.
     */
    val path: String
}
