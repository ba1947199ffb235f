/*
 * Draws the work inbox as a header row (title, a clear button and one filter chip per
 * WorkInboxFilter entry), followed by either an empty-state line or a lazy list of inbox rows. In
 * sidebar mode each row is a menu-backed sidebar row, and the list scrolls to follow the selected
 * id. Otherwise each row is a swipeable list row. Filter and clear actions go to WorkStore. Asking
 * to reopen a touch sets local pending state, which then shows a confirm dialog after the list.
 */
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
    // Holds the subject waiting for reopen confirmation. While it is non-null the dialog at the
    // end is shown. It is kept with remember, so it lasts across recompositions but not across
    // configuration changes.
    var pendingDismissTouch by remember { mutableStateOf<WorkPendingDismissTouch?>(null) }
    val sidebar = LocalWorkSidebar.current
    val tabletScroll = rememberLazyListState()
    if (sidebar) {
        // A click moves the keyboard focus but not the list itself, so keep the
        // focused row on screen as j/k walks past the fold.
        LaunchedEffect(selectedId, inbox) {
            // indexOfFirst gives -1 when selectedId is null or missing from the list, so no scroll
            // happens. The effect restarts whenever the selected id or the inbox list changes.
            val index = inbox.indexOfFirst { it.id == selectedId }
            // When embeddedInWide is true, the list starts with the "IN THIS THREAD" label item,
            // so item positions are shifted by one. For example, a selected row at inbox index 2
            // sits at list position 3.
            if (index >= 0) tabletScroll.animateScrollToItem(index + if (embeddedInWide) 1 else 0)
        }
    }
    // This sits in the composable body, so it logs on every composition of this section, not just
    // the first.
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
            // Clears using the filter that is active at click time, so the store can limit the
            // clear to that filter.
            IconButton(onClick = { store.clearInbox(filter) }) {
                Icon(Icons.Filled.DeleteSweep, contentDescription = stringResource(R.string.work_clear_inbox))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // One chip per enum entry. The chip matching store.inboxFilter is shown as
                // selected, and tapping a chip writes its entry back to the store.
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
                // Leaves the Column lambda early, so an empty inbox shows only the header and this
                // message, never the LazyColumn.
                return@Column
            }
            // Both branches share tabletScroll, so the sidebar auto-scroll drives this list. Only
            // the wide branch adds weight(1f), which bounds the list to the remaining column
            // height so it scrolls inside the card.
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
                // Rows are keyed by id, and Compose requires these keys to be unique within the
                // list.
                items(inbox, key = { it.id }) { row ->
                    val openRow = { WorkRouting.openInboxItem(store, row) { inboxItemOpen(row, doors) } }
                    // Plain dismiss is offered for every row type through the menu actions.
                    val dismissRow = { store.dismissInboxItem(row) }
                    // Dismissing a touch is allowed only when WorkTouchSwipe.canDismissInbox
                    // accepts the row; otherwise this is null. A null value removes the swipe
                    // title and action below and also tells the factory that reopening is
                    // unavailable.
                    val dismissTouchRow =
                        if (WorkTouchSwipe.canDismissInbox(row)) {
                            { store.dismissTouch(row as InboxSalesItem) }
                        } else {
                            null
                        }
                    // The same action list feeds both the sidebar menu and the phone row's action
                    // strip. The reopen callback uses a safe cast, so a row that is not an
                    // InboxSalesItem does nothing. For a sales row it records the subject id and
                    // title, which opens the confirm dialog.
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
                    if (sidebar) {
                        // Only commercial and sales items draw content here; any other InboxItem
                        // type renders an empty menu body in sidebar mode.
                        Menu(menuActions) { openMenu ->
                            if (row is InboxCommercialItem) {
                                // A null subject title falls back to the localized no-title
                                // string. The raw, possibly null title is still passed in the
                                // subject reference.
                                val subjectTitle = row.subject.title ?: stringResource(R.string.work_no_title)
                                inboxRowSubjectSidebar(row, subjectTitle, WorkInbox.detail(row, today), doors, WorkSidebarSubjectRef(row.subject.id, row.subject.title), openMenu)
                            } else if (row is InboxSalesItem) {
                                // A sales row with no subject title shows the sales actor id as
                                // its label instead.
                                inboxRowLeadSidebar(context.resources, row.activity.salesActorId, row.subject.title ?: row.activity.salesActorId, row.activity.kind, doors, row, openMenu)
                            }
                        }
                    } else {
                        // When touch dismissal is unavailable, the swipe gets no title and a no-op
                        // action.
                        Swiped(
                            title = if (dismissTouchRow != null) stringResource(R.string.work_dismiss) else null,
                            icon = Icons.Filled.Inbox,
                            run = dismissTouchRow ?: {},
                        ) {
                            // Title, subtitle and accent are all computed against the same today
                            // value read from the store, so the three stay consistent for a given
                            // composition.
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
    // The dialog is drawn outside cockpitBox and only while a reopen is pending.
    pendingDismissTouch?.let { pending ->
        val onConfirm = { store.markCompacted(pending.subjectId); pendingDismissTouch = null }
        // Confirming calls markCompacted on the subject id and then clears the pending state.
        // Cancelling only clears the pending state, so the store is left unchanged.
        val onDismiss = { pendingDismissTouch = null }
        WorkConfirmDialog(title = stringResource(R.string.work_swipe_confirm_reopen_title), body = stringResource(R.string.work_swipe_confirm_reopen_body, pending.subjectTitle), confirmLabel = stringResource(R.string.work_reopen), onConfirm = onConfirm, onDismiss = onDismiss)
    }
}
