/*
 * Renders the detail sheet for one calendar event and runs the user's changes to it against a
 * CalendarStore. Each control reads from the event or from local state that mirrors one of its
 * fields (reply, hidden-from-Next flag, subject). Each change updates that state at once, calls a
 * suspend store method on the composition's coroutine scope, and rolls the state back if the call
 * returns false. A shared `working` flag disables the controls while any such call is running.
 * `finish` wraps the calls that should close the sheet on success, and delete always passes
 * through a confirmation dialog first.
 */
package work.starlings.android.workspace.calendar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.AddToPhotos
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.ArrowCircleUp
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.CalendarColors
import work.starlings.android.R
import work.starlings.android.RoomLink
import work.starlings.android.Rsvp
import work.starlings.android.WorkspaceMark
import work.starlings.android.Workspaces
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.ListActionRow
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CrmContact

/* Event detail sheet: overview, join link, RSVP, details, filing, visibility and actions. */
@Composable
fun CalendarEventDetail(
    store: CalendarStore,
    group: CalGroup,
    onDone: () -> Unit,
    onEdit: (CalEvent) -> Unit,
    onJoinRoom: (String) -> Unit,
    onOpenWork: (String) -> Unit,
) {
    val c = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `event` is read once from the group and not reassigned here, so edits show only through the
    // local states below, while every store call still receives this original object.
    val event = group.event
    val zone = store.zone

    // Keyed by event id, so showing a different event resets the reply. A missing response shows
    // as NEEDS_ACTION.
    var answer by remember(event.id) { mutableStateOf(event.myResponse ?: Rsvp.NEEDS_ACTION) }
    var demoted by remember(event.id) { mutableStateOf(event.demoted) }
    // Copy of the event whose subject is changed optimistically for the filing section; only the
    // subject is ever replaced here.
    var current by remember(event.id) { mutableStateOf(event) }
    // Not keyed by event id, so one flag covers every action on the sheet: the RSVP choice,
    // hide/show, filing, edit, move, duplicate and delete all check it.
    var working by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var moveOpen by remember { mutableStateOf(false) }
    var editSeriesOpen by remember { mutableStateOf(false) }
    /** CRM contacts matched from the guest list. */
    var contacts by remember(event.id) { mutableStateOf<List<CrmContact>>(emptyList()) }

    /* Look up CRM contacts for the guests' emails. */
    LaunchedEffect(event.id) {
        // guestRows lowercases and de-duplicates the addresses, so each guest is looked up once.
        val emails = guestRows(event).map { it.email }
        val matched = CalendarAttendeeContacts.lookup(emails)
        // The store is asked only when at least one address matched; otherwise `contacts` stays
        // the empty list and every guest shows as plain text.
        if (matched.isNotEmpty()) {
            contacts = store.attendeeContacts(matched)
        }
    }

    // Optimistic reply: the new choice shows at once and the old one comes back if the store
    // reports failure. For example, with YES shown and NO tapped, NO appears and the controls
    // lock; if store.respond returns false, YES is restored.
    fun respond(next: Rsvp) {
        // Tapping the already-selected answer sends no request.
        if (next == answer) return
        val prior = answer
        answer = next
        working = true
        scope.launch {
            val ok = store.respond(event, next)
            // Cleared whatever the result, so the controls unlock after both success and failure.
            working = false
            if (!ok) answer = prior
        }
    }

    // Shared runner for store calls: sets `working`, awaits `work`, and closes the sheet only when
    // the call succeeded and `dismiss` is true. Rolling back on failure is the job of each `work`
    // lambda; on failure the sheet stays open.
    fun finish(dismiss: Boolean = true, work: suspend () -> Boolean) {
        working = true
        scope.launch {
            val ok = work()
            working = false
            if (ok && dismiss) onDone()
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SheetHeader(stringResource(R.string.cal_event), stringResource(R.string.cal_done), onDone)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ListSection(null) {
                ListRow {
                    Text(CalendarChrome.title(context, event), color = c.primary, style = StarlingsType.title3.copy(fontWeight = FontWeight.Bold))
                    Text(dateLine(context, event, store), color = c.secondary, style = StarlingsType.subheadline)
                    // Global-interest events get an extra line tinted with the global-interest
                    // color and marked with the active workspace.
                    if (event.role == CalendarSemanticRole.GLOBAL_INTEREST) {
                        val tint = CalendarChrome.color(CalendarColors.globalInterest)
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                            WorkspaceMark(Workspaces.active, 12.dp, ink = tint)
                            Text(stringResource(R.string.cal_global_interest), color = tint, style = StarlingsType.caption)
                        }
                    }
                    if (event.recurring) CaptionLabel(stringResource(R.string.cal_repeating_event), Icons.Filled.Repeat)
                }
            }

            // The whole join section is omitted when the event has no join URL.
            if (event.joinUrl.isNotEmpty()) {
                // A non-empty room slug switches the row to the in-app meeting label and video
                // icon; otherwise it is a plain link.
                val joinsRoom = event.roomSlug.isNotEmpty()
                ListSection(null) {
                    ListActionRow(
                        stringResource(if (joinsRoom) R.string.cal_join_meeting else R.string.cal_open_link),
                        if (joinsRoom) Icons.Filled.Videocam else Icons.Filled.Link,
                        {
                            // If the join URL parses as a room link, the full URL is passed on;
                            // failing that, the room slug is used when there is one. Only when
                            // both are missing does the link open outside the app. For example, an
                            // ordinary web URL with an empty slug goes to openLink.
                            val slug = RoomLink.parse(event.joinUrl)?.let { event.joinUrl } ?: event.roomSlug.takeIf { joinsRoom }
                            when {
                                slug != null -> onJoinRoom(slug)
                                else -> openLink(context, event.joinUrl)
                            }
                        },
                    )
                    // The copyable link row shows in both cases, under the action row.
                    CallLinkRow(event.joinUrl)
                }
            }

            if (event.canRespond) {
                Column {
                    SectionHeader(stringResource(R.string.cal_going))
                    val answers = Rsvp.answers
                    val replyLabel = stringResource(R.string.cal_your_reply)
                    SegmentedChoice(
                        answers.map { CalendarChrome.rsvpLabel(context, it) },
                        answers.indexOf(answer).takeIf { it >= 0 },
                        { index -> respond(answers[index]) },
                        Modifier.semantics { contentDescription = replyLabel },
                        !working,
                    )
                }
            }

            /* Calendar, place, travel time, guests and notes. */
            Column {
                SectionHeader(stringResource(R.string.cal_details))
                ListSection(null) {
                    // Label/value pairs. The calendar row is always present; place and travel are
                    // added only when the event has a location and when CalendarChrome.travel
                    // yields text for the travel minutes.
                    buildList {
                        add(context.getString(R.string.cal_calendar) to store.calendarTitle(event.calendarId))
                        if (event.location.isNotEmpty()) add(context.getString(R.string.cal_where) to event.location)
                        CalendarChrome.travel(context, event.travelTimeMinutes)?.let { add(context.getString(R.string.cal_travel) to it) }
                    }.forEach { (label, value) -> DetailRow(label, value) }

                    // Gated on the raw address list. If every address is blank, guestRows returns
                    // nothing and only the caption shows.
                    if (event.attendeeEmails.isNotEmpty()) {
                        ListRow {
                            Text(stringResource(R.string.cal_guests), color = c.secondary, style = StarlingsType.caption)
                            guestRows(event).forEach { row ->
                                val contact = CalendarAttendeeContacts.match(contacts, row.email)
                                // Guests who declined are drawn at 55% opacity, in both the
                                // contact and the plain-text form.
                                val dim = if (row.declined) 0.55f else 1f
                                when {
                                    // A guest with a CRM contact becomes a tappable name plus
                                    // optional detail line that opens that contact's work route.
                                    contact != null -> Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .alpha(dim)
                                            .clickable(role = Role.Button) { onOpenWork(WorkRoute.path(WorkRoute.Contact(contact.id))) },
                                    ) {
                                        Text(
                                            CalendarAttendeeContacts.name(contact, row.name),
                                            color = c.primary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = StarlingsType.subheadline,
                                        )
                                        CalendarAttendeeContacts.detail(contact)?.let { detail ->
                                            Text(detail, color = c.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = StarlingsType.caption)
                                        }
                                    }
                                    else -> Text(
                                        row.name,
                                        modifier = Modifier.alpha(dim),
                                        color = c.primary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = StarlingsType.subheadline,
                                    )
                                }
                            }
                        }
                    }
                    // Notes come last and are skipped when empty.
                    if (event.notes.isNotEmpty()) DetailRow(stringResource(R.string.cal_notes), event.notes)
                }
            }

            // Filing is offered only when the event's calendar is found in the store and is a
            // member account.
            val calendar = store.calendar(event.calendarId)
            if (calendar != null && calendar.isMemberAccount()) {
                CalendarFilingSection(
                    store,
                    current,
                    working,
                    { subject ->
                        val prior = current
                        // Optimistic subject: the section shows the new subject at once, and the
                        // lambda restores the prior copy if store.setSubject fails.
                        current = current.copy(subject = subject)
                        // dismiss = false keeps the sheet open after filing so the result stays
                        // visible.
                        finish(dismiss = false) {
                            val ok = store.setSubject(event, subject)
                            if (!ok) current = prior
                            ok
                        }
                    },
                    onOpenWork,
                )
            }

            /* Whether the event shows in the Next list. */
            Column {
                ListSection(null) {
                    ListActionRow(
                        stringResource(if (demoted) R.string.cal_show_in_next else R.string.cal_hide_from_next),
                        if (demoted) Icons.Outlined.ArrowCircleUp else Icons.Outlined.ArrowCircleDown,
                        {
                            // Flips the hide-from-Next state immediately; the label, icon and
                            // footer below all follow it.
                            val next = !demoted
                            demoted = next
                            finish(dismiss = false) {
                                val ok = store.setDemoted(event, next)
                                // On failure the flag is set back to its value before the tap.
                                if (!ok) demoted = !next
                                ok
                            }
                        },
                        enabled = !working,
                    )
                }
                // The footer reads the local flag, so its text changes with the tap, before the
                // store answers.
                ListFooter(stringResource(if (demoted) R.string.cal_hidden_footer else R.string.cal_hide_footer))
            }

            // Edit, move, duplicate and delete appear only for writable events.
            if (event.writable) {
                ListSection(null) {
                    ListActionRow(stringResource(R.string.cal_edit), Icons.Filled.Edit, { onEdit(event) }, enabled = !working)

                    // Recomputed on each composition; the Move row shows only when the event
                    // allows moving between calendars and at least one target exists.
                    val targets = store.moveTargets(event)
                    if (event.canMoveBetweenCalendars && targets.isNotEmpty()) {
                        Box {
                            ListActionRow(stringResource(R.string.cal_move_to), Icons.Outlined.MoveToInbox, { moveOpen = true }, enabled = !working)
                            DropdownMenu(expanded = moveOpen, onDismissRequest = { moveOpen = false }) {
                                targets.forEach { target ->
                                    DropdownMenuItem(
                                        text = { Text(target.title) },
                                        onClick = {
                                            moveOpen = false
                                            finish { moveEvent(store, event, target) }
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // The `editSeriesOpen` flag opens this Duplicate-to menu, which lists every
                    // writable calendar in the store.
                    if (store.writableCalendars.isNotEmpty()) {
                        Box {
                            ListActionRow(stringResource(R.string.cal_duplicate_to), Icons.Outlined.AddToPhotos, { editSeriesOpen = true }, enabled = !working)
                            DropdownMenu(expanded = editSeriesOpen, onDismissRequest = { editSeriesOpen = false }) {
                                store.writableCalendars.forEach { calendar ->
                                    DropdownMenuItem(
                                        text = { Text(calendar.title) },
                                        onClick = {
                                            editSeriesOpen = false
                                            finish { duplicateEvent(store, event, calendar) }
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // Delete only opens the confirmation dialog; nothing is removed until a choice
                    // is made there.
                    ListActionRow(
                        stringResource(R.string.cal_delete),
                        Icons.Filled.Delete,
                        { confirmDelete = true },
                        tint = c.danger,
                        enabled = !working,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // Drawn after the scrolling column so the dialog overlays the sheet.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Recurring events get two buttons: the cal_delete_this label calls
                    // deleteEvent and the cal_delete_series label calls deleteEventFlagged. A
                    // single event gets one button that calls deleteEventUnflagged.
                    if (event.recurring) {
                        // The dialog is closed before the call starts, so it can't be confirmed
                        // twice; a successful delete then closes the sheet.
                        TextButton(onClick = { confirmDelete = false; finish { deleteEvent(store, event) } }) {
                            Text(stringResource(R.string.cal_delete_this), color = c.danger)
                        }
                        TextButton(onClick = { confirmDelete = false; finish { deleteEventFlagged(store, event) } }) {
                            Text(stringResource(R.string.cal_delete_series), color = c.danger)
                        }
                    } else {
                        TextButton(onClick = { confirmDelete = false; finish { deleteEventUnflagged(store, event) } }) {
                            Text(stringResource(R.string.cal_delete), color = c.danger)
                        }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cal_cancel), color = c.primary) }
            },
            title = { Text(stringResource(R.string.cal_delete_title, event.title)) },
            text = { Text(stringResource(R.string.cal_delete_message)) },
            containerColor = c.elevated,
            titleContentColor = c.primary,
            textContentColor = c.secondary,
        )
    }
}

/**
 * Small secondary caption above a section, inset 16 dp from the start edge, the same inset
 * DetailRow uses.
 */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote,
    )
}

/**
 * One label-over-value row, used for the calendar, place, travel and notes entries.
 */
@Composable
fun DetailRow(label: String, value: String) {
    val c = Starlings.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = c.secondary, style = StarlingsType.caption)
        Text(value, color = c.primary, style = StarlingsType.subheadline)
    }
}

/* The event's call link with a button that copies it to the clipboard. */
@Composable
fun CallLinkRow(link: String) {
    val c = Starlings.colors
    val context = LocalContext.current
    // Drives both the icon and the spoken label of the copy button.
    var copied by remember { mutableStateOf(false) }
    // Keyed on `copied`: when it turns true the effect waits 1200 ms and resets it. The reset
    // restarts the effect with false, which does nothing.
    LaunchedEffect(copied) { if (copied) { delay(1200); copied = false } }
    // The accessibility label switches to the copied text for the same 1200 ms as the check icon.
    val label = stringResource(if (copied) R.string.cal_copied else R.string.cal_copy_link)

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the link all width left after the fixed 36 dp button; long links wrap to
        // two lines and then ellipsize.
        Text(link, Modifier.weight(1f), color = c.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = StarlingsType.callout)
        Box(
            Modifier
                .size(36.dp)
                .clickable(role = Role.Button) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The link is used both as the clip's label and as its text.
                    clipboard.setPrimaryClip(ClipData.newPlainText(link, link))
                    // Each tap sets the flag, so copying again after the reset shows the check
                    // icon again.
                    copied = true
                }
                .clearAndSetSemantics {
                    contentDescription = label
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = c.accent,
            )
        }
    }
}

/** One row per distinct guest, in event order, joined to the wire match for name and status. A guest
 *  with no wire entry still gets a row; duplicate addresses collapse to one row. */
private fun guestRows(event: CalEvent): List<GuestRow> {
    // Holds lowercased addresses, so case variants of one address count as duplicates.
    val seen = HashSet<String>()
    val rows = ArrayList<GuestRow>()
    for (raw in event.attendeeEmails) {
        val email = raw.lowercase()
        if (email.isEmpty() || !seen.add(email)) continue
        // The first attendee entry whose lowercased email matches supplies the name and status.
        val wire = event.attendees.firstOrNull { it.email.lowercase() == email }
        // Name falls back from the entry's name, to the entry's email with its original case when
        // the name is empty, to the lowercased address when there is no entry. A guest counts as
        // declined only when an entry exists with status DECLINED.
        rows.add(GuestRow(email, wire?.name?.ifEmpty { wire.email } ?: email, wire?.status == CalendarAttendeeStatus.DECLINED))
    }
    return rows
}

/**
 * Builds the subtitle under the title: the event's day, plus its time range unless it is all-day.
 */
private fun dateLine(context: Context, event: CalEvent, store: CalendarStore): String {
    // Full localized date of the day the event starts, taken in the store's time zone.
    val day = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(CalendarDatesUi.day(event.start, store.zone))
    // All-day events use a single-line format string around the date. Timed events put the date, a
    // line break, then the time range in the same zone.
    return if (event.allDay) context.getString(R.string.cal_all_day_line, day)
    else "$day\n${CalendarChrome.timeRange(context, event, store.zone)}"
}

/**
 * Opens the URL with ACTION_VIEW. runCatching discards any exception from startActivity, such as
 * when no app handles the URL, so in that case the tap does nothing and the caller is not told.
 */
fun openLink(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
