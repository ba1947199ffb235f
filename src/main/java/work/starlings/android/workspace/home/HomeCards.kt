package work.starlings.android.workspace.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import work.starlings.android.Workspaces
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.OwnerRoomConfiguration

/**
 * Time and date both come from the passed nowMs, not the clock, so the caller decides how often
 * this refreshes.
 */
@Composable
internal fun HomeHero(nowMs: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val palette = Starlings.colors
    // Converted in the device's default time zone, so the date rolls over at local midnight rather
    // than UTC midnight.
    val today = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalDate()
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            HomeClock.time(nowMs),
            color = palette.primary,
            style = StarlingsType.largeTitle.copy(
                fontSize = 56.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 64.sp,
            ),
        )
        Text(
            HomeText.homeDate(context = context, date = today),
            color = palette.secondary,
            style = StarlingsType.subheadline.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Trailing slashes are stripped from the origin so the join has exactly one slash: origin "o/" or
 * "o" with slug "abc" both give "o/room/abc".
 */
internal fun roomLink(slug: String): String =
    "${Workspaces.active.publicOrigin.trimEnd('/')}/room/$slug"

@Composable
internal fun RoomCard(
    room: OwnerRoomConfiguration?,
    loading: Boolean,
    unmapped: Boolean,
    ownerEmail: String,
    onStart: () -> Unit,
    open: Boolean = false,
) {
    val palette = Starlings.colors
    StarlingsCard {
    }
}
