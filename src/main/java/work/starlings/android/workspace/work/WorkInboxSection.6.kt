package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkSwipeRow
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxSalesItem

@Composable
internal fun InboxSection(
    inbox: List<InboxItem>,
    store: WorkStore,
    now: Long,
    doors: InboxDoors,
    modifier: Modifier = Modifier,
    selectedId: String? = null,
    onFocusInbox: (String) -> Unit = {},
    /** "Awaiting your reply" and the `Today` summary read as one thread with this inbox. In the
     *  wide layout they live inside the detail column and receive it as a section header, so here
     *  this section only owns its own title. */
    embeddedInWide: Boolean = false
) {
    val context = LocalContext.current
    val today = store.receivedToday
    val filter = store.inboxFilter
    // While this holds a value, the reopen confirmation dialog shows below; confirming or
    // dismissing it sets it back to null.
    var pendingDismissTouch by remember { mutableStateOf<WorkPendingDismissTouch?>(null) }
    val sidebar = LocalWorkSidebar.current
    val tabletScroll = rememberLazyListState()
    if (sidebar) {
        // A click moves the keyboard focus but not the list itself, so keep the
        // focused row on screen as j/k walks past the fold.
        LaunchedEffect(selectedId, inbox) {
            // indexOfFirst returns -1 when selectedId is null or the focused item has left the
            // list, so no scroll happens then.
            val index = inbox.indexOfFirst { it.id == selectedId }
            if (index >= 0) tabletScroll.animateScrollToItem(index)
        }
    }
    logger.apply {
        withTags("screen_work_inbox_section_shown")
        i { "workspace work inbox section shown tabletMode=false (wide uses pane)" }
    }

    val table: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth(PHONE_WORK_REGION_DETAIL.horizontalFraction)
                .padding(vertical = PHONE_WORK_REGION_DETAIL.verticalContentPadding),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Inbox", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The filter read at composition goes with the call, so the clear follows the chip
            // selected when this row was last drawn.
            IconButton(onClick = { store.clearInbox(filter) }) {
                Icon(Icons.Filled.DeleteSweep, contentDescription = stringResource(R.string.work_clear_inbox))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                WorkInboxFilter.entries.forEach { item ->
                    FilterChip(
                        selected = filter == item,
                        onClick = { store.inboxFilter = item },
                        label = {
                            Text(
                                stringResource(
                                    when (item) {
                                        WorkInboxFilter.WORK -> R.string.work_filter_work
                                        WorkInboxFilter.EMAILS -> R.string.work_filter_emails
                                        WorkInboxFilter.ALL -> R.string.work_filter_all
                                    },
                                ),
                            )
                        },
                    )
                }
            }
        }
    }

    // On a wide window the list is bounded and scrolls within the card; otherwise it sizes to
    // its items.
    val wideTable = WideWindow.active
    cockpitBox {
        Column(
            modifier.navScoped("workspace.work.inbox"),
        ) {
            table()
            if (inbox.isEmpty()) {
                Text(
                    stringResource(R.string.work_inbox_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(PHONE_WORK_REGION_DETAIL.horizontalFraction).padding(horizontal = PHONE_WORK_REGION_DETAIL.horizontalContentPadding, vertical = PHONE_WORK_REGION_DETAIL.verticalContentPadding),
                )
                // An empty inbox shows only the header and the empty text; the list and its scroll
                // state are never composed.
                return@Column
            }
            LazyColumn(
                state = tabletScroll,
                modifier = if (wideTable) Modifier
                    .fillMaxWidth(PHONE_WORK_REGION_DETAIL.horizontalFraction)
                    .weight(1f)
                    .focusStop()
                else Modifier.fillMaxWidth(PHONE_WORK_REGION_DETAIL.horizontalFraction).focusStop(),
            ) {
                if (embeddedInWide) {
                    item {
                        Text(
                            "IN THIS THREAD",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = PHONE_WORK_REGION_DETAIL.horizontalContentPadding, vertical = PHONE_WORK_REGION_DETAIL.verticalHalfPadding),
                        )
                    }
                }
                // Item keys are the inbox ids, so ids must be unique within the list; LazyColumn
                // throws on a duplicate key.
                items(inbox, key = { it.id }) { row ->
                    val openRow = { WorkRouting.openInboxItem(store, row) { inboxItemOpen(row, doors) } }
                    val dismissRow = { store.dismissInboxItem(row) }
                    // The cast depends on canDismissInbox returning true only for InboxSalesItem
                    // rows; if it ever accepts another kind, this lambda throws ClassCastException
                    // when the swipe runs.
                    val dismissTouchRow =
                        if (WorkTouchSwipe.canDismissInbox(row)) {
                            { store.dismissTouch(row as InboxSalesItem) }
                        } else {
                            // A null here means the row has no swipe title, and the menu gets
                            // canReopenTouch = false.
                            null
                        }
                    val menuActions = WorkRowActionFactory.inboxDismiss(
                        context = context,
                        openRow = openRow,
                        dismissRow = dismissRow,
                        canReopenTouch = dismissTouchRow != null,
                        reopenTouch = {
                            val r = row as? InboxSalesItem
                            if (r != null) pendingDismissTouch = WorkPendingDismissTouch(r.subject.id, r.subject.title)
                        },
                    )
                    // Only commercial and sales rows draw a sidebar row here; any other InboxItem
                    // kind composes an empty item in sidebar mode.
                    if (sidebar) {
                        Menu(menuActions) { openMenu ->
                            if (row is InboxCommercialItem) {
                                val subjectTitle = row.subject.title ?: stringResource(R.string.work_no_title)
                                inboxRowSubjectSidebar(row, subjectTitle, WorkInbox.detail(row, today), doors, WorkSidebarSubjectRef(row.subject.id, row.subject.title), openMenu)
                            } else if (row is InboxSalesItem) {
                                // The actor id fills the title parameter and also stands in for
                                // the lead title when the subject has none.
                                inboxRowLeadSidebar(context.resources, row.activity.salesActorId, row.subject.title ?: row.activity.salesActorId, row.activity.kind, doors, row, openMenu)
                            }
                        }
                    } else {
                        // The empty fallback never runs: with no dismissTouchRow the title is
                        // null, and Swiped then draws the content without a swipe row.
                        Swiped(
                            title = if (dismissTouchRow != null) stringResource(R.string.work_dismiss) else null,
                            icon = Icons.Filled.Inbox,
                            run = dismissTouchRow ?: {},
                        ) {
                            WorkListRow(
                                title = WorkInbox.title(row, today),
                                subtitle = WorkInbox.detail(row, today),
                                accent = WorkInbox.accent(row, today),
                                onClick = openRow,
                                now = now,
                                budget = WorkRowBudget.Inbox,
                                fullSwipeActionId = WorkRowActionId.DISMISS,
                                extra = {
                                    WorkRowActions(
                                        options = menuActions,
                                        fullSwipeActionId = WorkRowActionId.DISMISS,
                                    )
                                },
                                modifier = Modifier.focusableWorkRow(
                                    rowId = row.id,
                                    label = InboxRow.talkbackLabel(row, context.resources),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
    // On confirm the subject is marked compacted by id and the dialog closes; on dismiss the
    // dialog only closes.
    pendingDismissTouch?.let { pending ->
        val onConfirm = { store.markCompacted(pending.subjectId); pendingDismissTouch = null }
        val onDismiss = { pendingDismissTouch = null }
        WorkConfirmDialog(title = stringResource(R.string.work_swipe_confirm_reopen_title), body = stringResource(R.string.work_swipe_confirm_reopen_body, pending.subjectTitle), confirmLabel = stringResource(R.string.work_reopen), onConfirm = onConfirm, onDismiss = onDismiss)
    }
}

/**
 * Sidebar row for a commercial inbox item; a click opens its subject, the menu callback opens the
 * row's overflow menu.
 */
@Composable
private fun inboxRowSubjectSidebar(
    item: InboxCommercialItem,
    title: String,
    meta: String,
    doors: InboxDoors,
    subject: SubjectRef,
    openMenu: () -> Unit,
) {
    WorkSidebarRow(
        icon = if (item.offer != null) {
            Icons.Filled.Description
        } else {
            Icons.Filled.Key
        },
        title = title,
        meta = meta,
        onOpen = { doors.openSubject(subject) },
        actions = openMenu,
        detail = true,
    )
}

@Composable
private fun inboxRowLeadSidebar(
    context: android.content.res.Resources,
    title: String,
    leadTitle: String,
    kind: String,
    doors: InboxDoors,
    item: InboxSalesItem,
    openMenu: () -> Unit,
) {
    WorkSidebarRow(
        icon = Icons.Filled.Inbox,
        title = leadTitle,
        meta = context.getString(R.string.work_inbox_sales, kind),
        onOpen = { doors.startLead(item) },
        label = context.getString(R.string.work_start_lead_label, leadTitle, kind, title),
        actions = openMenu,
    )
}

/**
 * Overflow menu for an inbox row. The content receives the callback that opens the menu.
 */
@Composable
private fun Menu(
    actions: List<WorkRowAction>,
    content: @Composable (openMenu: () -> Unit) -> Unit,
) {
    WorkRowMenu(actions = actions, content = content)
}

/** Wraps the content in a swipe row when a title is given; without one the content shows as is. */
@Composable
private fun Swiped(
    title: String?,
    icon: ImageVector,
    run: () -> Unit,
    danger: Boolean = false,
    content: @Composable () -> Unit,
) {
    // A null title means no swipe gesture at all, so run is ignored.
    if (title == null) {
        content()
    } else {
        WorkSwipeRow(title, icon, run, danger) { content() }
    }
}

fun commercialTitle(r: Resources, item: InboxCommercialItem, today: LocalDate): String {
    // If the due day cannot be formatted, the raw due string is shown as is.
    val due = OverviewText.day(item.due) ?: item.due
    return r.getString(
        when (WorkInbox.commercialLine(item, today)) {
            WorkInbox.CommercialLine.OFFER_EXPIRES -> work.starlings.android.R.string.work_offer_expires
            WorkInbox.CommercialLine.LICENSE_RENEWS -> work.starlings.android.R.string.work_license_renews
            WorkInbox.CommercialLine.RENEWAL_PASSED -> work.starlings.android.R.string.work_license_renewal_passed
        },
        due,
    )
}

// The body under a commercial row: the deal title when known, then the offer or license line and
// its amount.
fun commercialDetail(r: Resources, item: InboxCommercialItem): String {
    val offer = item.offer
    val license = item.license
    // An offer wins over a license when both are set; with neither, only the subject title
    // remains.
    val (title, amount) = when {
        offer != null -> OverviewText.offerTitle(r, offer) to OverviewText.offerAmount(offer)
        // A blank or whitespace-only product name falls back to the generic license label.
        license != null -> (license.product?.trim()?.takeIf(String::isNotEmpty) ?: r.getString(work.starlings.android.R.string.work_license)) to OverviewText.licenseAmount(license)
        else -> null to null
    }
    // Null and empty parts are dropped, for example subject "Annual plan", offer "Pro tier" and
    // amount "1,200" give "Annual plan · Pro tier · 1,200".
    return listOfNotNull(
        item.subject.title?.takeIf(String::isNotEmpty),
        title,
        amount,
    ).joinToString(" · ")
}

/**
 * Always four parts; an overdue ask shows the overdue label in place of the decision label.
 */
fun decisionDetail(r: Resources, ask: DecisionAsk): String = listOf(
    r.getString(
        if (ask.overdue) {
            work.starlings.android.R.string.work_overdue
        } else {
            work.starlings.android.R.string.work_decision
        },
    ),
    r.getString(work.starlings.android.R.string.work_asked_by, ask.askedBy),
    r.getString(work.starlings.android.R.string.work_recommended_value, DecisionLines.recommendedLabel(ask)),
    defaultByLabel(r, ask),
).joinToString(" · ")

fun defaultByLabel(r: Resources, ask: DecisionAsk): String {
    val parsed = DecisionLines.day(ask.defaultBy)
    // An unparsable defaultBy is shown raw rather than dropped.
    val date = parsed?.let { WorkFormat.civilDay(it) } ?: ask.defaultBy
    return r.getString(work.starlings.android.R.string.work_default_by, date)
}

fun questionDetail(r: Resources, request: AttentionRequest): String {
    // The subject title wins over the request context; if both are null or empty, the topic part
    // is left out.
    val topic = request.subject?.title ?: request.context
    return listOf(
        r.getString(work.starlings.android.R.string.work_question),
        r.getString(work.starlings.android.R.string.work_asked_by, request.askedBy),
        topic,
    ).filterNotNull().filter(String::isNotEmpty).joinToString(" · ")
}

// The invitation label, its day, its time (none for all-day events) and the calendar summary.
private fun invitationDetail(r: Resources, item: InboxInvitationItem, now: Long): String {
    val start = Upcoming.parse(item.event.start)
    val day = start?.let { WorkFormat.cardDate(it, now) }
    // No time is shown for all-day events or when the start cannot be parsed; an unparsable start
    // also drops the day, leaving the label and summary.
    val time = if (item.event.allDay || start == null) null else WorkFormat.time(start)
    val event = item.event.calendarSummary?.takeIf(String::isNotEmpty)
    return listOfNotNull(
        r.getString(work.starlings.android.R.string.work_invitation),
        day,
        time,
        event,
    ).joinToString(" · ")
}

// Day and time first (no time for all-day events), then the e-mail source.
private fun forwardedDetail(r: Resources, item: InboxForwardedItem, now: Long): String {
    val start = Upcoming.parse(item.event.start)
    val day = start?.let { WorkFormat.cardDate(it, now) }
    // The from-email part always shows, even when day and time are both missing.
    val time = if (item.event.allDay || start == null) null else WorkFormat.time(start)
    return listOfNotNull(
        day,
        time,
        r.getString(work.starlings.android.R.string.work_from_email),
    ).joinToString(" · ")
}

private fun bookingDetail(r: Resources, item: InboxBookingItem, now: Long): String {
    // Returns null for an unparsable time, so the matching "was" part is left out rather than
    // shown empty.
    fun at(iso: String): String? =
        TaskDates.parse(iso)?.let { WorkFormat.dayTime(r, it, now) }
    val lines = when (item.change) {
        InboxBookingChange.CANCELLED -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_cancelled),
            at(item.booking.startTime)?.let { r.getString(work.starlings.android.R.string.work_was, it) },
        )
        // A reschedule reads as its label, then the previous time as "was", then the new time, for
        // example "Rescheduled · was Mon 10:00 · Tue 14:00".
        InboxBookingChange.RESCHEDULED -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_rescheduled),
            at(item.booking.previousStartTime)?.let { r.getString(work.starlings.android.R.string.work_was, it) },
            at(item.booking.startTime),
        )
        else -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_booked),
            at(item.booking.startTime),
        )
    }.toMutableList()
    // An empty organization name is skipped, so no trailing separator appears.
    item.booking.guestOrganization?.takeIf(String::isNotEmpty)?.let(lines::add)
    return lines.joinToString(" · ")
}
