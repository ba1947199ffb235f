package work.starlings.android.widgets

import kotlinx.serialization.Serializable

/**
 * The widget's data file.
 *
 * `meetings` arrives already ordered and already cut to the rows the widget
 * shows; this client takes what it is given.
 */
@Serializable
data class WidgetAgendaFile(
    val schema: Int = SCHEMA,
    /**
     * Handle of the agenda's owner, handed to the widget as the file
     * carries it.
     */
    val owner: String,
    val savedAtMs: Long,
    /**
     * How many of [meetings] are the Home-following calendars. A file
     * without it leaves this `null`.
     */
    val homeFollowingRows: Int? = null,
    val meetings: List<WidgetMeeting>,
) {
    /**
     * A file that omits `schema` decodes as this value, since the constructor default fills it in.
     */
    companion object {
        /** The schema this class knows. */
        const val SCHEMA = 1
    }
}
