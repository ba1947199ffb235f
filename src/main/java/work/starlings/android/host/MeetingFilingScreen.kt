/*
 * Lets the meeting owner file a meeting under a kind and, for kinds that need one, a subject found
 * by search, then saves that filing through the owner API. The first screen overload reads the
 * room and meeting id from a RoomHost state flow and hands them to the second, which works from
 * explicit ids. The second loads the current filing whenever the ids change, runs a debounced
 * subject search whenever the kind or query changes, and on save calls setCategory and then
 * closes. Opening the chosen subject swaps the form for a back stack of work screens that share
 * one WorkStore. Closing that stack brings the form back, and the state held in remember above the
 * early return is still there.
 */
package work.starlings.android.host

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.FormSheetBar
import work.starlings.android.ui.ListActionRow
import work.starlings.android.ui.ListMenuRow
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.MenuChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.IssueScreen
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.SubjectScreen
import work.starlings.android.workspace.work.TaskScreen
import work.starlings.android.workspace.work.TaskSource
import work.starlings.android.workspace.work.WorkStore
import work.starlings.android.workspace.work.rememberKindNames
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames
import work.starlings.contracts.MeetingKind

/**
 * Gives the display title for a meeting kind. Lead and project titles come from the account's kind
 * names, so they follow that account's own singular wording. The other known kinds use string
 * resources, and any remaining value, including UNCATEGORIZED, falls to the uncategorized string.
 */
@Composable
fun meetingKindTitle(kind: MeetingKind, names: KindNames): String = when (kind) {
    MeetingKind.LEAD -> names.lead.singular
    MeetingKind.PROJECT -> names.project.singular
    MeetingKind.STATUS -> stringResource(R.string.meeting_kind_status)
    MeetingKind.INTERNAL -> stringResource(R.string.meeting_kind_internal)
    MeetingKind.PARTNER -> stringResource(R.string.meeting_kind_partner)
    MeetingKind.EVENT -> stringResource(R.string.meeting_kind_event)
    MeetingKind.PERSONAL -> stringResource(R.string.meeting_kind_personal)
    else -> stringResource(R.string.meeting_kind_uncategorized)
}

/**
 * Follows the host's current room and meeting. Each new state value recomposes this screen, and
 * the ids are passed to the explicit overload, whose effects restart when either id changes.
 */
@Composable
fun MeetingFilingScreen(
    host: RoomHost,
    api: MeetingOwnerApi,
    account: OwnerAccount,
    onClose: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes arrive while the screen is visible.
    val state by host.state.collectAsStateWithLifecycle()
    MeetingFilingScreen(state.room, state.meetingId, api, account, onClose)
}

/** The filing of a meeting that is no longer hosted here, such as one the unfiled nudge opens. */
@Composable
fun MeetingFilingScreen(
    room: String?,
    meetingId: String?,
    api: MeetingOwnerApi,
    account: OwnerAccount,
    onClose: () -> Unit,
) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Holds the kind chosen in the form. It starts as UNCATEGORIZED and is overwritten by the
    // loaded filing, or reset when the room or meeting id changes.
    var kind by remember { mutableStateOf(MeetingKind.UNCATEGORIZED) }
    // A null subject means none is chosen, and in that case the subject section shows the search
    // field instead of a selection.
    var subject by remember { mutableStateOf<MeetingFiling.Subject?>(null) }
    // Holds the last error message from the load, the search or the save. It is reset only at the
    // start of the load effect.
    var failure by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var matches by remember { mutableStateOf<List<CrmSubjectWire>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Becomes true only after a search for the current kind and query has returned. Each run of
    // the search effect first sets it back to false, which drives the no-match message.
    var searched by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // While this is non-null, the whole form is replaced by the subject stack for this reference.
    var selected by remember { mutableStateOf<SubjectRef?>(null) }
    val names = rememberKindNames(account)

    // Keyed on both ids, so a change cancels any load still in flight and starts over. The reset
    // comes first so the previous meeting's kind, subject and error do not show while the new one
    // loads. If either id is null, the form stays empty.
    LaunchedEffect(room, meetingId) {
        kind = MeetingKind.UNCATEGORIZED
        subject = null
        failure = null
        if (room == null || meetingId == null) return@LaunchedEffect
        try {
            val current = api.category(room, meetingId)
            kind = current.meetingKind
            subject = MeetingFiling.subject(current)
        } catch (cause: Exception) {
            // Rethrows cancellation, which comes from a key change or the screen leaving
            // composition, so it ends the coroutine instead of being shown as an error.
            if (cause is CancellationException) throw cause
            failure = RoomHost.describe(cause)
        }
    }

    // Restarts on every kind or query change and cancels the previous run, even during the delay,
    // so only a query left unchanged for 300 ms reaches the API. A kind with no subject kind, or a
    // query of fewer than two characters, clears the results. For example, "a" clears them, while
    // "ac" searches after the pause. Old matches stay on screen while a new query is being
    // searched.
    LaunchedEffect(kind, query) {
        searched = false
        val subjectKind = MeetingFiling.subjectKind(kind)
        if (subjectKind == null || query.length < 2) {
            matches = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before searching.
        delay(300)
        searching = true
        try {
            matches = api.subjects(subjectKind, query)
            searched = true
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            // A failed search keeps the previous matches and leaves searched false, so the
            // no-match text stays hidden and only the error appears.
            failure = RoomHost.describe(cause)
        } finally {
            // Runs on cancellation as well, so a search cut short by the next keystroke never
            // leaves searching stuck at true.
            searching = false
        }
    }

    // Early return: only the stack is composed while a subject is open. Its onClose clears
    // selected, and the form composes again.
    selected?.let { ref ->
        MeetingSubjectStack(account = account, ref = ref, onClose = { selected = null })
        return
    }

    // Passing saving in lets MeetingFiling.canSave turn the confirm button off while a save is in
    // flight.
    val canSave = MeetingFiling.canSave(kind, subject, saving)
    // Does nothing when either id is missing. The save runs in the screen's composition scope, so
    // leaving the screen cancels it. onClose is called only after setCategory returns, and a
    // failure keeps the form open with the message shown.
    val save = {
        if (room != null && meetingId != null) {
            saving = true
            scope.launch {
                try {
                    api.setCategory(room, meetingId, MeetingFiling.update(kind, subject))
                    onClose()
                } catch (cause: Exception) {
                    if (cause is CancellationException) throw cause
                    failure = RoomHost.describe(cause)
                } finally {
                    saving = false
                }
            }
            Unit
        }
    }

    // System back closes the form without saving. While the subject stack is shown, this handler
    // is not composed, and the stack's own handler takes back presses.
    BackHandler(onBack = onClose)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .imePadding(),
    ) {
        FormSheetBar(
            title = stringResource(R.string.filing_title),
            closeLabel = stringResource(R.string.filing_close),
            onClose = onClose,
            confirm = stringResource(R.string.filing_save),
            confirmEnabled = canSave,
            onConfirm = save,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.section),
        ) {
            ListSection(stringResource(R.string.filing_filed_as)) {
                // The choices come from MeetingFiling.menu for the current kind. Picking a
                // different kind clears the subject, the query and the matches, because these
                // belong to the previous kind's search. Picking the same kind changes nothing.
                ListMenuRow(
                    label = stringResource(R.string.filing_kind),
                    value = meetingKindTitle(kind, names),
                    choices = MeetingFiling.menu(kind).map { candidate ->
                        MenuChoice(
                            title = meetingKindTitle(candidate, names),
                            selected = candidate == kind,
                            onSelect = {
                                if (candidate != kind) {
                                    kind = candidate
                                    subject = null
                                    matches = emptyList()
                                    query = ""
                                }
                            },
                        )
                    },
                )
            }

            // The subject section appears only for kinds where MeetingFiling.needsSubject is true,
            // and it is headed with that kind's title.
            if (MeetingFiling.needsSubject(kind)) {
                ListSection(meetingKindTitle(kind, names)) {
                    // With a subject chosen, this shows the subject with actions to open it or
                    // pick another. Otherwise the elvis branch shows the search field and its
                    // results.
                    subject?.let { current ->
                        ListRow {
                            Row {
                                Text(
                                    text = current.title,
                                    modifier = Modifier.weight(1f),
                                    color = colors.primary,
                                    style = StarlingsType.body,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = stringResource(R.string.filing_selected),
                                    color = colors.secondary,
                                    style = StarlingsType.body,
                                )
                            }
                        }
                        // Setting selected recomposes the screen into the subject stack through
                        // the early return above, carrying the subject's kind, id and title.
                        ListActionRow(
                            title = stringResource(R.string.filing_open_in_work),
                            icon = Icons.AutoMirrored.Outlined.ArrowForward,
                            onClick = {
                                selected = SubjectRef(
                                    kind = current.kind,
                                    id = current.id,
                                    title = current.title,
                                )
                            },
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 16.dp),
                            thickness = 1.dp,
                            color = colors.border,
                        )
                        // Clears only the subject. The query and matches are kept, so the earlier
                        // results reappear under the field.
                        ListActionRow(
                            title = stringResource(R.string.filing_choose_another),
                            icon = null,
                            onClick = {
                                subject = null
                            },
                        )
                    } ?: run {
                        Column(modifier = Modifier.padding(12.dp)) {
                            StarlingsField(
                                value = query,
                                onValueChange = { query = it },
                                placeholder = stringResource(R.string.filing_search),
                            )
                        }
                        // Shows two placeholder bars only while a search is running and there are
                        // no results yet to show.
                        if (searching && matches.isEmpty()) {
                            repeat(2) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 14.dp),
                                ) {
                                    // An empty Text sized to 60 percent of the width and 14 dp
                                    // high, with a rounded field-colored background, serves as the
                                    // loading bar.
                                    Text(
                                        text = "",
                                        modifier = Modifier
                                            .fillMaxWidth(0.6f)
                                            .height(14.dp)
                                            .background(
                                                colors.field,
                                                RoundedCornerShape(StarlingsRadius.field),
                                            ),
                                    )
                                }
                            }
                        }
                        // Tapping a result makes it the subject, which switches the section to the
                        // selected view. Dividers go between rows only, because the last index
                        // gets none.
                        matches.forEachIndexed { index, candidate ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) {
                                        subject = MeetingFiling.Subject(
                                            id = candidate.id,
                                            kind = candidate.kind,
                                            title = candidate.title,
                                        )
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    text = candidate.title,
                                    color = colors.primary,
                                    style = StarlingsType.body,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A subtitle line is added only when the subtitle is present and
                                // not empty.
                                candidate.subtitle?.takeIf { it.isNotEmpty() }?.let { subtitle ->
                                    Text(
                                        text = subtitle,
                                        color = colors.secondary,
                                        style = StarlingsType.caption,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            if (index < matches.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 16.dp),
                                    thickness = 1.dp,
                                    color = colors.border,
                                )
                            }
                        }
                        // Shown only after a search for the current query has finished, so
                        // "no match" does not flash before results arrive.
                        if (!searching && searched && matches.isEmpty() && query.isNotEmpty()) {
                            Text(
                                text = stringResource(R.string.filing_no_match),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                color = colors.secondary,
                                style = StarlingsType.body,
                            )
                        }
                    }
                }
            }

            // The error message, from whichever of load, search or save failed last, is shown
            // below the form.
            failure?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = colors.danger,
                    style = StarlingsType.body,
                )
            }
        }
    }
}

/**
 * Shows an opened subject as a stack of work pages with its own WorkStore. Each child screen
 * pushes pages onto the stack, and back pops them until only the root subject is left, when back
 * closes the stack.
 */
@Composable
private fun MeetingSubjectStack(
    account: OwnerAccount,
    ref: SubjectRef,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A WorkStore is built once per account in this composition's scope. The LaunchedEffect starts
    // each store a single time, so the store stops when the stack leaves composition.
    val store = remember(account) { WorkStore(account, scope) }
    LaunchedEffect(store) { store.start() }
    // The stack always begins with the subject that was passed in, and that subject is its root.
    val pages = remember { mutableStateListOf<FiledPage>(FiledPage.Subject(ref)) }
    // For example, with Subject then Task open, the first back press removes Task and the second
    // calls onClose, which returns to the filing form.
    val back: () -> Unit = {
        if (pages.size > 1) pages.removeAt(pages.lastIndex) else onClose()
    }
    BackHandler(onBack = back)
    // Only the top page is composed. onReplaceSubject finds this page by equality and swaps in the
    // replacement where it stands, so pages above it stay put. If the page is no longer in the
    // stack, nothing changes.
    when (val page = pages.last()) {
        is FiledPage.Subject -> SubjectScreen(
            store = store,
            subject = page.ref,
            onBack = back,
            onOpenIssue = { issue, projectId -> pages.add(FiledPage.Issue(issue, projectId)) },
            onOpenSubject = { next -> pages.add(FiledPage.Subject(next)) },
            onOpenTask = { task, refined -> pages.add(FiledPage.Task(task, refined)) },
            onReplaceSubject = { replacement ->
                val index = pages.indexOf(page)
                if (index >= 0) pages[index] = FiledPage.Subject(replacement)
            },
        )
        is FiledPage.Task -> TaskScreen(
            store = store,
            source = remember(page) { TaskSource.Full(page.task, page.subject) },
            onBack = back,
            onOpenSubject = { next -> pages.add(FiledPage.Subject(next)) },
        )
        is FiledPage.Issue -> IssueScreen(
            store = store,
            issue = page.issue,
            projectId = page.projectId,
            onBack = back,
        )
    }
}
