package work.starlings.android

/** One section of the home screen. */
data class HomeModule(
    val id: String,
    val title: String,
    val detail: String,
    val enabledByDefault: Boolean,
    val rows: Int?,
    /** Whether the section can be turned off. */
    val canHide: Boolean,
    /** Whether the section is drawn when it has nothing to list. */
    val showsEmpty: Boolean,
)
