package work.starlings.android.workspace.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import work.starlings.android.HomeLayout
import work.starlings.android.R
import work.starlings.android.api.PublicEvent
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType

/** Shows the room link; tapping copies it to the clipboard and briefly confirms the copy. */
@Composable
private fun RoomLinkButton(link: String) {
    val context = LocalContext.current
    val colors = Starlings.colors
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so each change to true starts a 1200 ms timer that resets it. A second tap
    // while already copied leaves the key unchanged and does not restart the timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1200)
            copied = false
        }
    }
    val label = stringResource(if (copied) R.string.home_copied else R.string.home_copy_room_link)
    Row(
        modifier = Modifier
            .clickable(role = Role.Button) {
                copy(context, link)
                copied = true
            }
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                onClick {
                    copy(context, link)
                    copied = true
                    true
                }
            }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (copied) stringResource(R.string.home_copied) else link,
            style = StarlingsType.caption,
            color = colors.secondary,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            softWrap = false,
            modifier = Modifier.weight(1f, fill = false),
        )
        Icon(
            imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
            contentDescription = null,
            tint = colors.accent,
            modifier = Modifier.size(14.dp),
        )
    }
}

private fun copy(
    context: Context,
    text: String,
) {
    // Returns without copying when the clipboard service is unavailable.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("room", text))
}

/** The next public calendar events, up to the configured row count (three by default). */
@Composable
fun EventsCard(
    events: List<PublicEvent>,
    nowMs: Long,
    open: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // A definition with no row count falls back to three events.
    val show = HomeLayout.definition("events").rows ?: 3
    StarlingsCard { eventsCardContent(events, show, colors, context, nowMs, open) }
}
