/*
 * Maps home module id strings to string resource ids for each module's title and detail text. Both
 * lookups accept the same seven ids and share one fallback case.
 */
package work.starlings.android.workspace.home

import androidx.annotation.StringRes

import work.starlings.android.R

object HomeModuleText {
    /**
     * Any unlisted id falls back to home_module_recent, so an unknown module still gets a title.
     */
    @StringRes
    fun title(id: String): Int = when (id) {
        "agenda" -> R.string.home_module_agenda
        "events" -> R.string.home_module_events
        "messages" -> R.string.home_module_messages
        "room" -> R.string.home_module_room
        "work" -> R.string.home_module_work
        "notes" -> R.string.home_module_notes
        "commercial" -> R.string.home_module_commercial
        else -> R.string.home_module_recent
    }

    /**
     * Keep these branches in step with title. Unlisted ids fall back to home_detail_recent.
     */
    @StringRes
    fun detail(id: String): Int = when (id) {
        "agenda" -> R.string.home_detail_agenda
        "events" -> R.string.home_detail_events
        "messages" -> R.string.home_detail_messages
        "room" -> R.string.home_detail_room
        "work" -> R.string.home_detail_work
        "notes" -> R.string.home_detail_notes
        "commercial" -> R.string.home_detail_commercial
        else -> R.string.home_detail_recent
    }
}
