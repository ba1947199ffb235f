/*
 * Draws one tappable card for a layer item: an icon tinted with the item's kind colour, then its
 * display title and timing text in the given zone, each cut to one line. Items already past
 * relative to now are faded with CalendarChrome.PAST_ALPHA. The compact flag only tightens
 * vertical padding, from 10dp to 6dp. The whole card reports taps through onClick as a button.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** One layer item in the List view or under the month grid: its layer's icon, title and when. */
@Composable
fun CalendarLayerRow(
    layer: CalendarLayerItem,
    zone: ZoneId,
    now: Long,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Modifier order matters here. Alpha is applied first, so it fades everything drawn after it.
    // The background comes before clickable, so the press indication sits over the panel. Padding
    // is last, so the touch target covers the whole card including its padding.
    Row(
        modifier
            .fillMaxWidth()
            .alpha(if (layer.isPast(now)) CalendarChrome.PAST_ALPHA else 1f)
            .background(Starlings.colors.panel, RoundedCornerShape(CalendarChrome.cornerRadius))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it already names the item.
        Icon(
            CalendarLayerChrome.icon(layer.kind),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = CalendarChrome.color(layer.kind.color),
        )
        // weight(1f) gives the text column all remaining width, so the ellipsis cuts in at the
        // card's edge rather than pushing past it.
        Column(Modifier.weight(1f)) {
            Text(
                CalendarLayerChrome.displayTitle(context, layer),
                color = Starlings.colors.primary,
                style = StarlingsType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The timing text comes from the same formatter the detail sheet uses, so the row and
            // the sheet agree.
            Text(
                CalendarLayerChrome.whenText(context, layer, zone),
                color = Starlings.colors.secondary,
                style = StarlingsType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
