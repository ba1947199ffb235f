package work.starlings.android.workspace.team

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import work.starlings.android.ui.Starlings

/** The Team tab's icon with its cue: a dot while someone rings, else the unread conversations. */
@Composable
fun TeamTabBadge(team: TeamStore, icon: @Composable () -> Unit) {
    val colors = Starlings.colors
    val unread = team.unreadTeamCount
    BadgedBox(
        badge = {
            if (team.incomingRing != null) Badge(containerColor = colors.accent)
            else if (unread > 0) Badge(containerColor = colors.accent, contentColor = colors.accentInk) { Text(unread.toString()) }
        },
    ) { icon() }
}
