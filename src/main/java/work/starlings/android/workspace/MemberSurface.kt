/*
 * Lists five surfaces, each pairing a string id, a fixed English title, a string resource for the
 * title and a Filled Material icon.
 */
package work.starlings.android.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector
import work.starlings.android.R

enum class MemberSurface(
    val id: String,
    val title: String,
    val titleResource: Int,
    val icon: ImageVector,
) {
    HOME("home", "Home", R.string.tab_home, Icons.Filled.Home),
    CALENDAR("calendar", "Calendar", R.string.tab_calendar, Icons.Filled.CalendarToday),
    /**
     * WORK uses the Inbox icon rather than one of its own.
     */
    WORK("work", "Work", R.string.tab_work, Icons.Filled.Inbox),
    TEAM("team", "Team", R.string.tab_team, Icons.Filled.People),
    /**
     * Declaration order fixes each constant's ordinal and its place in values(), so reordering
     * changes both.
     */
    DOCS("docs", "Docs", R.string.tab_docs, Icons.Filled.Description),
}
