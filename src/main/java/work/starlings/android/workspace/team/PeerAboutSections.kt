/*
 * Compose sections for a peer's detail screen, all reading one PeerDetails. rememberPeerDetails
 * keeps that holder per peer email and runs its load loop while the screen is started. The
 * schedule, between-us and shared-work sections each pick one branch per loading, failure or data
 * state. Rows that lead elsewhere open a WORK route through the optional WorkspaceNavigator and
 * then call onLeave.
 */
package work.starlings.android.workspace.team

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.work.MineItem
import work.starlings.android.workspace.work.MineWork
import work.starlings.android.workspace.work.TaskDates
import work.starlings.android.workspace.work.TaskStatus
import work.starlings.android.workspace.work.WorkFormat
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.PeerWire

// Loads the peer's work once, then keeps refreshing their day schedule and work every 30 seconds.
private suspend fun refreshPeerDetails(details: PeerDetails, store: TeamStore, peer: PeerWire) {
    details.loadWork(store, peer.email)
    // The loop has no exit of its own; it ends only when the calling coroutine is cancelled.
    while (true) {
        details.loadDay(store, peer.email, ZoneId.systemDefault())
        // The suspended wait is where cancellation usually lands between passes, so a stopped
        // screen leaves no pending reload.
        delay(30_000)
        details.loadWork(store, peer.email)
    }
}

// Reloads the peer's work for the between-us section.
private suspend fun loadBetweenUsWork(details: PeerDetails, store: TeamStore, peer: PeerWire) {
    // Runs on the section's own composition scope, apart from the refresh loop, so a retry does
    // not wait for the next 30-second pass.
    details.loadWork(store, peer.email)
}

@Composable
fun rememberPeerDetails(store: TeamStore, peer: PeerWire): PeerDetails {
    // Keyed on email, so a different peer gets a fresh holder and shows nothing from the previous
    // one. Recompositions for the same peer keep what was loaded.
    val details = remember(peer.email) { PeerDetails() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Also keyed on email, so switching peers cancels the old loop and starts one for the new
    // peer.
    LaunchedEffect(peer.email) {
        // Agents and the signed-in user are never loaded here, so their details stay in whatever
        // state a new PeerDetails starts with.
        if (peer.isAgent || peer.isSelf) return@LaunchedEffect
        // Starts the loop each time the lifecycle reaches STARTED and cancels it on stop. A return
        // to the screen therefore begins again with a work load. This call suspends until the
        // lifecycle is destroyed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            refreshPeerDetails(details, store, peer)
        }
    }

    return details
}

@Composable
fun TodayScheduleSection(peer: PeerWire, details: PeerDetails) {
    ListSection(stringResource(R.string.team_today)) {
        val day = details.day
        // Branches are tried in order. Loading beats any failure, FAILED shows the error notice,
        // and other failures become notes. Only a day whose error string is empty draws the
        // timeline.
        when {
            details.dayLoading -> WorkPlaceholderRows()
            details.dayFailure == PeerScheduleNote.Failure.FAILED ->
                WorkErrorNotice(stringResource(R.string.team_schedule_failed))
            details.dayFailure != null -> Note(
                when (details.dayFailure) {
                    PeerScheduleNote.Failure.NOT_CONNECTED -> stringResource(R.string.team_schedule_not_connected)
                    PeerScheduleNote.Failure.GOOGLE_EXPIRED -> stringResource(R.string.team_schedule_google_expired)
                    else -> stringResource(R.string.team_schedule_sign_in_expired)
                }
            )
            day != null && day.error.isEmpty() -> ListRow {
                PeerDayTimeline(day, details.myDay, peer.shortName)
            }
            else -> Note(
                stringResource(
                    when (PeerScheduleNote.unreadable(day?.error.orEmpty())) {
                        PeerScheduleNote.Unreadable.NOT_SHARED -> R.string.team_schedule_not_shared
                        else -> R.string.team_schedule_unavailable
                    }
                )
            )
        }
    }
}

@Composable
fun BetweenUsSection(
    peer: PeerWire,
    details: PeerDetails,
    navigator: WorkspaceNavigator?,
    onLeave: () -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    // Plain remember, so an open picker closes again after a configuration change.
    var pickerOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // May be null; retry then does nothing and the picker is never shown.
    val store = LocalTeamStore.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header's "+ New task" opens the subject picker shown below the section.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.team_between_us),
                style = StarlingsType.footnote,
                color = colors.secondary,
                modifier = Modifier.weight(1f),
            )
            // Without a navigator the new-task action is not drawn.
            if (navigator != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier.clickable(role = Role.Button) { pickerOpen = true }
                        .padding(vertical = 4.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.primary,
                    )
                    Text(
                        text = stringResource(R.string.team_new_task),
                        style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.primary,
                    )
                }
            }
        }

        ListSection(null) {
            val theirs = details.theirs
            val workError = details.workError
            when {
                // Loading is checked first, so while workLoading is true any workError stays
                // hidden behind placeholders.
                details.workLoading -> WorkPlaceholderRows()
                workError != null -> {
                    // A failed retrieval is shown as what it is — never as an empty list.
                    WorkErrorNotice(
                        title = stringResource(R.string.team_crm_unreachable),
                        retryLabel = stringResource(R.string.team_retry),
                        onRetry = { if (store != null) { scope.launch { loadBetweenUsWork(details, store, peer) } } },
                    )
                    // The raw error text sits under the notice as a secondary row.
                    ListRow {
                        Text(
                            text = workError,
                            style = StarlingsType.footnote,
                            color = colors.secondary,
                        )
                    }
                }
                // No work result and no error: a plain unavailable note.
                theirs == null -> Note(stringResource(R.string.team_work_unavailable))
                // A result that was not matched gets the no-record note naming the peer by
                // shortName.
                !theirs.matched -> Note(stringResource(R.string.team_no_crm_record, peer.shortName))
                else -> {
                    val zone = ZoneId.systemDefault()
                    // Read on every recomposition; the plan below only changes when the minute
                    // bucket does.
                    val now = System.currentTimeMillis()
                    // Re-planned once a minute so the time-dependent order keeps up.
                    val minute = now / 60_000
                    // Keyed on theirs and the minute. For example, now values of 125_000 and
                    // 179_000 ms both give minute 2 and reuse one plan, while 180_000 gives 3 and
                    // replans. This only happens when something recomposes the section.
                    val plan = remember(theirs, minute) { MineWork.plan(theirs.tasks, theirs.issues, "", now, zone) }
                    if (plan.order.isEmpty()) {
                        Note(stringResource(R.string.team_nothing_open_for, peer.shortName))
                    } else {
                        // Shows the first eight; the rest are counted below.
                        val shown = plan.order.take(8)
                        // Every shown row has a divider except the last, unless a count row
                        // follows. With 11 items, 8 are shown, all 8 get dividers, and the row
                        // below counts 3. A click opens the item and leaves only when a navigator
                        // exists.
                        shown.forEachIndexed { index, item ->
                            WorkLine(
                                item = item,
                                divider = index < shown.lastIndex || plan.order.size > shown.size,
                                now = now,
                                resources = context.resources,
                            ) { navigator?.let { open(it, item); onLeave() } }
                        }
                        if (plan.order.size > shown.size) {
                            ListRow {
                                Text(
                                    text = stringResource(R.string.team_more_count, plan.order.size - shown.size),
                                    style = StarlingsType.footnote,
                                    color = colors.secondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (pickerOpen && store != null) {
        // Dismissing only closes the picker. A pick closes it, opens the subject's route when a
        // navigator exists, and calls onLeave in either case.
        PeerTaskSubjectPicker(
            client = store.account.client,
            onDismiss = { pickerOpen = false },
            onPick = { subject ->
                pickerOpen = false
                if (navigator != null) {
                    // Opens the subject's task section with the new-task form.
                    val path = WorkRoute.path(WorkRoute.Subject(subject.kind, subject.id, pane = "tasks"))
                    navigator.open(MemberSurface.WORK, "$path&new=task")
                }
                onLeave()
            },
        )
    }
}

@Composable
fun SharedWorkSection(
    details: PeerDetails,
    navigator: WorkspaceNavigator?,
    onLeave: () -> Unit,
) {
    val theirs = details.theirs
    val mine = details.mine
    // Recomputed only when theirs or mine changes. Without their work the list is empty and the
    // note shows. A missing own result is passed as an empty task list.
    val rows = remember(theirs, mine) {
        theirs?.let { SharedWork.subjects(mine = mine?.tasks.orEmpty(), theirs = it.tasks) }
            .orEmpty()
    }
    ListSection(stringResource(R.string.team_shared_work)) {
        if (rows.isEmpty()) {
            Note(stringResource(R.string.team_no_shared_work))
        } else {
            // The counts string takes their count first, then mine. Rows are clickable only with a
            // navigator, since onClick is null otherwise.
            rows.forEachIndexed { index, row ->
                Labeled(
                    label = row.subject.title,
                    value = stringResource(R.string.team_shared_counts, row.theirs, row.mine),
                    divider = index < rows.lastIndex,
                    onClick = navigator?.let { nav ->
                        {
                            // Opens the subject's task section.
                            nav.open(
                                MemberSurface.WORK,
                                WorkRoute.path(WorkRoute.Subject(row.subject.kind, row.subject.id, pane = "tasks")),
                            )
                            // Runs after the navigation call so the caller can close this screen
                            // once the route is opened.
                            onLeave()
                        }
                    },
                )
            }
        }
    }
}

private fun open(navigator: WorkspaceNavigator, item: MineItem) {
    // Tasks route by task id; issues route by owner, repo and number.
    val route: WorkRoute = when (item) {
        is MineItem.Task -> WorkRoute.Task(item.task.id)
        is MineItem.Issue -> WorkRoute.Issue(
            item.issue.owner,
            item.issue.repo,
            item.issue.number,
        )
    }
    navigator.open(MemberSurface.WORK, WorkRoute.path(route))
}

@Composable
private fun WorkLine(
    item: MineItem,
    divider: Boolean,
    now: Long,
    resources: Resources,
    onClick: () -> Unit,
) {
    val colors = Starlings.colors
    // Tasks take their second line from taskDetail. Issues build it from the repo, the short
    // reference and a few labels.
    val (title, detail) = when (item) {
        is MineItem.Task -> item.task.title to taskDetail(resources, item, now)
        is MineItem.Issue -> {
            val parts = buildList {
                add("${item.issue.repo} ${item.shortReference}")
                // At most two labels are comma-joined; labels [bug, ui, p1] give "bug, ui". With
                // no labels the joined string is empty and is not added, so no stray separator
                // appears.
                item.issue.labels.take(2).joinToString(", ").takeIf(String::isNotEmpty)?.let(::add)
            }
            item.issue.title to parts.joinToString(" · ")
        }
    }
    ListRow(Modifier.clickable(role = Role.Button, onClick = onClick), divider) {
        // mergeDescendants lets accessibility read the icon and both texts as one item.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.semantics(mergeDescendants = true) {},
        ) {
            // Issues carry a tag icon; tasks have none.
            if (item is MineItem.Issue) {
                Icon(
                    imageVector = Icons.Filled.Tag,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).padding(2.dp),
                    tint = colors.secondary,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(title, style = StarlingsType.body.copy(fontWeight = FontWeight.Medium), color = colors.primary)
                Text(detail, style = StarlingsType.caption, color = colors.secondary)
            }
        }
    }
}

/** Status, then the due date (and a late marker), then the subject. */
private fun taskDetail(res: Resources, item: MineItem.Task, now: Long): String =
    buildList {
        // Parts are joined with " · ". The late marker is only considered when workDueDate exists,
        // but lateness is tested on task.dueDate.
        add(WorkFormat.status(res, TaskStatus.of(item.task.status)))
        item.workDueDate?.let { day ->
            add(WorkFormat.day(day))
            if (TaskDates.isOverdue(item.task.dueDate, now)) add(res.getString(R.string.team_late))
        }
        item.task.subjectTitle?.let(::add)
    }.joinToString(" · ")

@Composable
private fun Note(text: String) = ListRow {
    Text(text, style = StarlingsType.body, color = Starlings.colors.secondary)
}
