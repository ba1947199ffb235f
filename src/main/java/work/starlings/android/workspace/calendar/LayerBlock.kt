package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * One layer item (published event, milestone, task or availability) as a block: outlined in its
 * layer's colour so it reads apart from calendar events, with its title. Past items fade.
 */
@Composable
fun LayerBlock(
    layer: CalendarLayerItem,
    now: Long,
    zone: ZoneId,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val tint = CalendarChrome.color(layer.kind.color)
    val shape = RoundedCornerShape(if (compact) 3.dp else CalendarChrome.cornerRadius)
    val spoken = CalendarLayerChrome.describe(context, layer, zone)
    Text(
        text = CalendarLayerChrome.displayTitle(context, layer),
        modifier = modifier
            .alpha(if (layer.isPast(now)) CalendarChrome.PAST_ALPHA else 1f)
            .clip(shape)
            .background(tint.copy(alpha = 0.14f))
            .border(1.dp, tint, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .clearAndSetSemantics {
                contentDescription = spoken
                if (onClick != null) role = Role.Button
            }
            .padding(horizontal = 4.dp, vertical = if (compact) 0.dp else 2.dp),
        color = Starlings.colors.primary,
        style = if (compact) StarlingsType.caption2 else StarlingsType.caption,
        maxLines = if (compact) 1 else 2,
        overflow = TextOverflow.Ellipsis,
    )
}
