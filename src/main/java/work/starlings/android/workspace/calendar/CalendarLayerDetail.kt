/*
 * Renders the full-screen sheet for one calendar layer item. A header takes its title from the
 * item's kind, and its button calls onDone; below it sits a scrolling column of sections. The
 * title, timing, caption and detail block always shows. Status and assignee, notes, and links each
 * get a section only when they have something to show. Labels and icons come from
 * CalendarLayerChrome, with times formatted in the zone passed in. Work links are handed back
 * through onOpenNote by path, while a plain URL is given to the system to open.
 */
package work.starlings.android.workspace.calendar

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.R
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.ListActionRow
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.LocalKindNames

/**
 * One layer item in full: a published event, a milestone, a task or an open booking slot, with
 * when it lands, its status and assignee, its notes, and links into Work or Mine.
 */
@Composable
fun CalendarLayerDetail(
    item: CalendarLayerItem,
    zone: ZoneId,
    onDone: () -> Unit,
    onOpenNote: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // Kind names from the composition feed both the caption and the work-link titles below.
    val names = LocalKindNames.current
    Column(Modifier.fillMaxSize()) {
        // The header title depends only on the item's kind, not on the item itself.
        SheetHeader(CalendarLayerChrome.title(context, item.kind), stringResource(R.string.cal_done), onDone)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ListSection(null) {
                ListRow {
                    Text(
                        CalendarLayerChrome.displayTitle(context, item),
                        color = colors.primary,
                        style = StarlingsType.title3.copy(fontWeight = FontWeight.Bold),
                    )
                    // Timing is formatted in the zone passed in, so the same item can read
                    // differently when the caller's zone changes.
                    Text(CalendarLayerChrome.whenText(context, item, zone), color = colors.secondary, style = StarlingsType.subheadline)
                    CaptionLabel(CalendarLayerChrome.caption(context, names, item.kind), CalendarLayerChrome.icon(item.kind))
                    // Detail is optional: an empty string skips the line instead of leaving a
                    // blank text row.
                    if (item.detail.isNotEmpty()) Text(item.detail, color = colors.secondary, style = StarlingsType.subheadline)
                }
            }
            // The section is drawn only if at least one of its rows will be, so it never appears
            // with nothing inside.
            if (item.status.isNotEmpty() || item.assignee.isNotEmpty() || item.isMine) {
                ListSection(null) {
                    // The presence check is on status, while the row shows statusText.
                    if (item.status.isNotEmpty()) Field(stringResource(R.string.cal_status), item.statusText)
                    // Being mine takes precedence: the row reads as assigned to you even when
                    // assignee also holds a name.
                    if (item.isMine) {
                        Field(stringResource(R.string.cal_assigned_to), stringResource(R.string.cal_assigned_to_you))
                    } else if (item.assignee.isNotEmpty()) {
                        Field(stringResource(R.string.cal_assigned_to), item.assignee)
                    }
                }
            }
            if (item.notes.isNotEmpty()) {
                ListSection(stringResource(R.string.cal_notes)) {
                    ListRow { Text(item.notes, color = colors.primary, style = StarlingsType.body) }
                }
            }
            // Work links and the external URL share one section, shown when either exists.
            if (item.workLinks.isNotEmpty() || item.url.isNotEmpty()) {
                ListSection(null) {
                    // Each work link becomes a row that passes only its path to onOpenNote,
                    // leaving the caller to decide how to open it.
                    item.workLinks.forEach { link ->
                        ListActionRow(
                            CalendarLayerChrome.linkTitle(context, names, link),
                            Icons.AutoMirrored.Outlined.ArrowForward,
                            { onOpenNote(link.path) },
                        )
                    }
                    if (item.url.isNotEmpty()) {
                        ListActionRow(stringResource(R.string.cal_open_link), Icons.Filled.Link, {
                            // runCatching swallows the exception startActivity throws when no app
                            // can handle the URL, so the tap does nothing instead of crashing.
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the start go through even when
                                // LocalContext is not an Activity.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        })
                    }
                }
            }
        }
    }
}

/**
 * Label-over-value pair used for the status and assignee rows.
 */
@Composable
private fun Field(label: String, value: String) {
    ListRow {
        Text(label, color = Starlings.colors.secondary, style = StarlingsType.caption)
        Text(value, color = Starlings.colors.primary, style = StarlingsType.body)
    }
}
