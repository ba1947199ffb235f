/*
 * Shows one repository issue and lets the user change it. IssueDoor fetches the issue row by
 * owner, repo and number and hands it to IssueScreen. IssueScreen fetches the fuller detail and
 * the repository's facets, then draws the body, the state and work rows, the activity thread and
 * the action rows. Writes go through store.client in two ways: writeIssue replaces the detail
 * state with the issue the server returns, while run makes a write and then a separate refetch.
 * IssueScreen creates the detail, busy flag, comment draft and error message as MutableState
 * holders and passes them down, so every section reads and sets the same values.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.team.MarkdownText
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueUpdateStateReason
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubIssue
import work.starlings.contracts.Patch

// Loads one issue and shows the issue screen once it has arrived; until then shows a top bar
// with a section that holds the error notice or the placeholder rows.
@Composable
fun IssueDoor(
    store: WorkStore,
    owner: String,
    repo: String,
    number: Long,
    projectId: String?,
    onBack: () -> Unit,
) {
    val colors = Starlings.colors
    // Both holders are keyed on the issue address, so opening another issue drops the old row and
    // error instead of showing them while the new one loads.
    val wire = remember(owner, repo, number) { mutableStateOf<CrmIssueWire?>(null) }
    val error = remember(owner, repo, number) { mutableStateOf<String?>(null) }
    // Restarts whenever owner, repo or number changes, and cancels the previous fetch when it
    // does. IssueThread.row reduces the fetched detail to its row form.
    LaunchedEffect(owner, repo, number) {
        try {
            wire.value = IssueThread.row(store.client.call(WorkExtraRoutes.issue(owner, repo, number)).issue)
        } catch (cause: Exception) {
            // Cancellation, when the screen leaves or a key changes, is passed back up so it stops
            // the coroutine instead of showing up as an error message.
            if (cause is CancellationException) {
                throw cause
            }
            error.value = workMessage(cause)
        }
    }
    val current = wire.value
    // Once the row arrives, IssueScreen takes over and fetches the same issue again for its
    // detail. The early return keeps the loading layout from drawing beneath it.
    if (current != null) {
        IssueScreen(store, current, projectId, onBack)
        return
    }
    // Until then, the top bar names the page as repo#number from the arguments alone, e.g.
    // widgets#42 for repo widgets and number 42.
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(
            title = "$repo#$number",
            back = stringResource(R.string.work_back),
            onBack = onBack,
        )
        WorkSection {
            val failure = error.value
            // A failure replaces the placeholder rows. Nothing here clears the error, so it stays
            // until the keys change.
            if (failure != null) WorkErrorNotice(failure) else WorkPlaceholderRows()
        }
    }
}

/**
 * One issue: the markdown body, the comment thread, and edit/comment/assign actions.
 */
@Composable
fun IssueScreen(store: WorkStore, issue: CrmIssueWire, projectId: String?, onBack: () -> Unit) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Detail and facets are keyed on issue.id and start over when a different issue is passed. The
    // error, busy, comment draft, editing and picker holders use plain remember and carry over.
    val detailState = remember(issue.id) { mutableStateOf<CrmIssueDetailWire?>(null) }
    // Each holder is kept both as a MutableState, to hand to the helper composables below, and as
    // a delegated var for reading and writing here.
    var detail by detailState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val commentState = remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val facetsState = remember(issue.id) { mutableStateOf(IssueFacets.NONE) }
    var facets by facetsState
    val pickerState = remember { mutableStateOf(false) }
    var assigneePickerOpen by pickerState

    // The loaded detail supersedes the row passed in.
    val shown = detail?.let { IssueThread.row(it) } ?: issue
    val isOpen = shown.state == CrmIssueState.OPEN
    val number = "#${shown.number}"

    // Facets list the repository's assignable users, labels and milestones. Until they load, the
    // rows below use IssueFacets.NONE, and each row offers editing only when its facet list is
    // non-empty.
    LaunchedEffect(issue.id) { facets = store.issueFacets(issue.owner, issue.repo) }
    // Loads the full detail: body, comments, thread entries and sub-issues. Success clears any
    // earlier error, and cancellation is rethrown so leaving the screen is not reported as a
    // failure.
    LaunchedEffect(issue.id) {
        try {
            detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
            error = null
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            error = cause.workMessage()
        }
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(number, stringResource(R.string.work_back), onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The body renders as markdown.
            WorkSection(
                header = { WorkHeaderTitle("${shown.owner}/${shown.repo} $number") },
                footer = openedLine(resources, shown),
            ) {
                // Selection spans the title and the body, so both can be copied.
                SelectionContainer {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            shown.title,
                            color = colors.primary,
                            style = StarlingsType.headline,
                        )
                        // The body comes only from the detail. Before the detail loads, or when
                        // the body is blank after trimming, the no-description text shows instead.
                        val body = detail?.body?.trim().orEmpty()
                        if (body.isEmpty()) {
                            Text(
                                stringResource(R.string.work_no_description),
                                color = colors.secondary,
                                style = StarlingsType.body,
                            )
                        } else {
                            MarkdownText(body, emptyList())
                        }
                    }
                }
            }

            WorkSection {
                // Arguments go in the order the helper declares them. shown becomes its wire,
                // issue its baseWire and projectId its sessionKey. busyState becomes its
                // disabledState, commentState its dirtyState, and errorState its busyState.
                issueWorkSection(resources, shown, scope, detailState, store, issue, projectId, facetsState, busyState, pickerState, commentState, errorState, colors, context)
            }

            val d = detail
            // The activity section needs loaded detail with at least one entry. The detail is
            // captured in d so the null check still holds inside the section.
            val entries = d?.let { IssueThread.entries(it) }
            if (!entries.isNullOrEmpty() && d != null) {
                WorkSection(header = { WorkHeaderTitle(stringResource(R.string.work_activity)) }) {
                    entries.forEachIndexed { index, entry ->
                        if (index > 0) WorkDivider()
                        when (entry) {
                            is IssueEntry.Comment -> CommentRow(entry)
                            is IssueEntry.Event -> EventRow(entry)
                        }
                    }
                    // Comments beyond those the detail carries are not loaded here. E.g. with 30
                    // carried and a count of 45, the note gets 30 and 45 as arguments.
                    if (d.commentsList.size < d.comments) {
                        WorkNote(
                            resources.getString(
                                R.string.work_showing_comments,
                                d.commentsList.size,
                                d.comments.toInt(),
                            ),
                        )
                    }
                }
            } else if (detail == null && error == null) {
                WorkSection { WorkNote(stringResource(R.string.work_loading)) }
            }

            WorkSection {
                // The comment field and the action rows share busyState, and they write through
                // writeIssue, which replaces detailState with the server's reply.
                IssueActions(isOpen, context, store, issue, projectId, detailState, busyState, editingState, commentState, errorState, scope, colors)
            }

            // Load and write failures share this one message, shown at the end of the scrolling
            // column.
            error?.let { message -> WorkSection { WorkErrorNotice(message) } }
        }
    }

    // The picker is drawn outside the scrolling column. Choosing sends the whole chosen list as
    // the new assignees, then refetches the detail.
    if (assigneePickerOpen) {
        // The current owners go to the sheet together with every assignable user from the facets.
        val owners = IssueThread.owners(shown)
        AssigneePickerSheet(facets.assignees, owners) { chosen ->
            run(store, scope, setError = { error = it }, setBusy = { busy = it }) {
                store.client.call(WorkExtraRoutes.updateIssue(CrmIssueUpdate(issue.owner, issue.repo, issue.number, projectId, assignees = chosen)))
                detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                assigneePickerOpen = false
            }
        }
    }
    // The sheet's fields are remembered inside this branch, so they are forgotten when editing
    // turns false. The next open starts again from the current title and body.
    if (editing) {
        var editTitle by remember { mutableStateOf(shown.title) }
        var editBody by remember { mutableStateOf(detail?.body ?: "") }
        WorkSheet(
            title = resources.getString(R.string.work_edit_named, number),
            cancelLabel = stringResource(R.string.work_cancel),
            onCancel = { editing = false },
            actionLabel = stringResource(R.string.work_save),
            actionEnabled = editTitle.isNotBlank(),
            onAction = {
                run(store, scope, setError = { error = it }, setBusy = { busy = it }) {
                    // Only what changed is written; a blank title writes nothing.
                    IssueThread.edits(editTitle, editBody, shown.title, detail?.body.orEmpty())?.let { (title, body) ->
                        if (title != null || body != null) {
                            store.client.call(WorkExtraRoutes.updateIssue(CrmIssueUpdate(issue.owner, issue.repo, issue.number, projectId, title = title, body = body)))
                        }
                    }
                    // The detail is refetched even when nothing was written. editing is cleared
                    // only after that call succeeds, so a failure leaves the sheet open with the
                    // typed text.
                    detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                    editing = false
                }
            },
        ) {
            StarlingsField(editTitle, { editTitle = it }, stringResource(R.string.work_title), Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            StarlingsField(editBody, { editBody = it }, stringResource(R.string.work_issue_description), Modifier.fillMaxWidth().padding(horizontal = 16.dp), minLines = 6)
        }
    }
}


// One comment: an author/date line, the Markdown body and the reaction counts.
@Composable
private fun CommentRow(comment: IssueEntry.Comment) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val message = comment.comment
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Joins the author, the formatted time and the edited marker with middle dots and drops
        // whichever are null. E.g. an unedited comment with no time shows only the author.
        Text(
            listOfNotNull(
                message.author,
                comment.at?.let(WorkFormat::dateTime),
                if (message.updatedAt != null) resources.getString(R.string.work_edited) else null,
            ).joinToString(" · "),
            color = colors.secondary,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
        SelectionContainer {
            MarkdownText(message.body, emptyList(), style = StarlingsType.callout)
        }
        // Zero counts are dropped, and the rest are sorted by name in string order. So "+1" comes
        // before "-1", and both come before "confused" or "eyes".
        val reactions = message.reactions.orEmpty()
            .filterValues { it > 0 }
            .toSortedMap()
        if (reactions.isNotEmpty()) {
            val openReactions = resources.getString(R.string.work_react_on_github)
            // The row does not add a reaction itself; it opens the comment's url. Its semantics
            // are replaced by one button labelled with the work_react_on_github string, so the
            // icons and counts are not read out one by one.
            Row(
                Modifier
                    .clickable(role = Role.Button) { openUrl(context, message.url) }
                    .clearAndSetSemantics {
                        contentDescription = openReactions
                        role = Role.Button
                    },
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                reactions.forEach { (name, count) ->
                    Icon(
                        imageVector = reactionIcon(name),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.secondary,
                    )
                    Text(count.toString(), color = colors.secondary, style = StarlingsType.caption)
                }
            }
        }
    }
}

/**
 * Any reaction name not listed gets the add-reaction icon instead of failing.
 */
private fun reactionIcon(name: String): ImageVector = when (name) {
    "+1" -> Icons.Filled.ThumbUp
    "-1" -> Icons.Filled.ThumbDown
    "laugh" -> Icons.Filled.Mood
    "hooray" -> Icons.Filled.Celebration
    "confused" -> Icons.Filled.SentimentDissatisfied
    "heart" -> Icons.Filled.Favorite
    "rocket" -> Icons.Filled.RocketLaunch
    "eyes" -> Icons.Filled.Visibility
    else -> Icons.Filled.AddReaction
}

@Composable
private fun EventRow(event: IssueEntry.Event) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    // The text is the event sentence and, when the event has a time, its day, joined by a middle
    // dot.
    val body = listOfNotNull(
        eventText(resources, event.summary),
        event.at?.let { WorkFormat.day(it) },
    ).joinToString(" · ")
    val url = event.event.url
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (url != null) {
                Modifier.clickable(role = Role.Button) { openUrl(context, url) }
            } else {
                Modifier
            })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.secondary,
        )
        Text(
            text = body,
            color = colors.secondary,
            style = StarlingsType.caption,
        )
    }
}

/** One thread event in words. */
fun eventText(r: android.content.res.Resources, summary: IssueThread.Summary): String {
    // A missing actor falls back to the work_somebody string. A missing assignee uses
    // work_somebody_lower instead, because it sits mid-sentence.
    val who = summary.who ?: r.getString(R.string.work_somebody)
    val someone = r.getString(R.string.work_somebody_lower)
    // The when covers every Phrase without an else, so adding a phrase fails to compile until it
    // gets a sentence here. Most templates take the actor, and some also take a detail, which
    // falls back to a generic noun through eventTextWhat.
    return when (summary.phrase) {
        IssueThread.Phrase.ADDED_LABEL ->
            r.getString(R.string.work_ev_added, who, eventTextWhat(summary, r, R.string.work_a_label))
        IssueThread.Phrase.REMOVED_LABEL ->
            r.getString(R.string.work_ev_removed, who, eventTextWhat(summary, r, R.string.work_a_label))
        IssueThread.Phrase.ASSIGNED ->
            r.getString(R.string.work_ev_assigned, who, summary.what ?: someone)
        IssueThread.Phrase.UNASSIGNED ->
            r.getString(R.string.work_ev_unassigned, who, summary.what ?: someone)
        IssueThread.Phrase.MILESTONED ->
            r.getString(R.string.work_ev_milestoned, who, eventTextWhat(summary, r, R.string.work_a_milestone))
        IssueThread.Phrase.DEMILESTONED ->
            r.getString(R.string.work_ev_demilestoned, who, eventTextWhat(summary, r, R.string.work_a_milestone))
        IssueThread.Phrase.RENAMED -> r.getString(R.string.work_ev_renamed, who)
        IssueThread.Phrase.CLOSED -> r.getString(R.string.work_ev_closed, who)
        IssueThread.Phrase.CLOSED_NOT_PLANNED ->
            r.getString(R.string.work_ev_closed_not_planned, who)
        IssueThread.Phrase.CLOSED_DUPLICATE ->
            r.getString(R.string.work_ev_closed_duplicate, who)
        IssueThread.Phrase.REOPENED -> r.getString(R.string.work_ev_reopened, who)
        IssueThread.Phrase.REFERENCED -> r.getString(R.string.work_ev_referenced, who)
        IssueThread.Phrase.MENTIONED ->
            r.getString(R.string.work_ev_mentioned, who, eventTextWhat(summary, r, R.string.work_somewhere_else))
        IssueThread.Phrase.LINKED ->
            r.getString(R.string.work_ev_linked, who, eventTextWhat(summary, r, R.string.work_a_pull_request))
        IssueThread.Phrase.UNLINKED ->
            r.getString(R.string.work_ev_unlinked, who, eventTextWhat(summary, r, R.string.work_a_pull_request))
        IssueThread.Phrase.MARKED_DUPLICATE ->
            r.getString(R.string.work_ev_marked_duplicate, who)
        IssueThread.Phrase.UNMARKED_DUPLICATE ->
            r.getString(R.string.work_ev_unmarked_duplicate, who)
        // Sub-issue events reuse the same added and removed templates as labels; only the fallback
        // noun differs.
        IssueThread.Phrase.SUB_ADDED ->
            r.getString(R.string.work_ev_added, who, eventTextWhat(summary, r, R.string.work_a_sub_issue))
        IssueThread.Phrase.SUB_REMOVED ->
            r.getString(R.string.work_ev_removed, who, eventTextWhat(summary, r, R.string.work_a_sub_issue))
        IssueThread.Phrase.PARENT_ADDED ->
            r.getString(R.string.work_ev_parent_added, who, eventTextWhat(summary, r, R.string.work_another_issue))
        IssueThread.Phrase.PARENT_REMOVED ->
            r.getString(R.string.work_ev_parent_removed, who, eventTextWhat(summary, r, R.string.work_another_issue))
        IssueThread.Phrase.LOCKED -> r.getString(R.string.work_ev_locked, who)
        IssueThread.Phrase.UNLOCKED -> r.getString(R.string.work_ev_unlocked, who)
        IssueThread.Phrase.PINNED -> r.getString(R.string.work_ev_pinned, who)
        IssueThread.Phrase.UNPINNED -> r.getString(R.string.work_ev_unpinned, who)
        IssueThread.Phrase.TRANSFERRED -> r.getString(R.string.work_ev_transferred, who)
    }
}

/** The event's detail, or a generic noun when none was captured. */
private fun eventTextWhat(
    summary: IssueThread.Summary,
    r: android.content.res.Resources,
    generic: Int,
): String = summary.what ?: r.getString(generic)

/** The issue's current state, spelled out. */
fun issueStateSummary(
    r: android.content.res.Resources,
    issue: CrmIssueWire,
): String = when (IssueThread.state(issue.state, issue.stateReason)) {
    // Each of the four results of IssueThread.state maps to its own string. Plain CLOSED reuses
    // work_closed, which also labels the closing-date row.
    IssueThread.State.OPEN -> r.getString(R.string.work_issue_open)
    IssueThread.State.NOT_PLANNED -> r.getString(R.string.work_issue_closed_not_planned)
    IssueThread.State.DUPLICATE -> r.getString(R.string.work_issue_closed_duplicate)
    IssueThread.State.CLOSED -> r.getString(R.string.work_closed)
}

/** When the issue was opened, and by whom. */
private fun openedLine(
    r: android.content.res.Resources,
    issue: CrmIssueWire,
): String {
    // Without an author, the line is the bare opened string; with one, it names the author's
    // login.
    val opener = issue.author
        ?.let { r.getString(R.string.work_opened_by, it.login) }
        ?: r.getString(R.string.work_opened)
    // A createdAt that does not parse leaves the date off instead of failing.
    val day = TaskDates.parse(issue.createdAt)
    return if (day != null) {
        r.getString(R.string.work_opened_on, opener, WorkFormat.day(day))
    } else {
        opener
    }
}

/** Milestone name, with its due date when it has one. */
private fun milestoneSummary(
    r: android.content.res.Resources,
    issue: CrmIssueWire,
): String? {
    // Without milestone detail, the plain milestone field is returned as is. It may be null, and
    // then no read-only milestone row is drawn.
    val milestone = issue.milestoneDetail ?: return issue.milestone
    // The due date is added only when dueOn parses; otherwise only the title is shown.
    val due = TaskDates.parse(milestone.dueOn)
    return if (due != null) {
        r.getString(R.string.work_milestone_due, milestone.title, WorkFormat.day(due))
    } else {
        milestone.title
    }
}

private fun openUrl(context: Context, url: String) {
    // runCatching absorbs any failure to start the viewer, such as no app handling the url, so the
    // tap does nothing instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/** Runs one issue write with the page busy, showing its failure; cancellation is not a failure. */
private fun run(store: WorkStore, scope: CoroutineScope, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit, block: suspend () -> Unit) {
    // Busy is set before the launch, so the flag is already true in the next frame. The finally
    // block clears it after success, failure or cancellation.
    setBusy(true)
    scope.launch {
        try {
            block()
            // A successful write clears any earlier error message.
            setError(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(e.workMessage())
        } finally {
            setBusy(false)
        }
    }
}

// Work section of the issue screen: the rows for state, assignees, labels,
// milestone, type, sub-issues and closing date.
@Composable
private fun ColumnScope.issueWorkSection(
    resources: Resources,
    wire: CrmIssueWire,
    scope: CoroutineScope,
    state: MutableState<CrmIssueDetailWire?>,
    store: WorkStore,
    baseWire: CrmIssueWire,
    sessionKey: String?,
    facetsState: MutableState<IssueFacets>,
    disabledState: MutableState<Boolean>,
    pickerOpenState: MutableState<Boolean>,
    dirtyState: MutableState<String>,
    busyState: MutableState<String?>,
    palette: StarlingsPalette,
    context: Context,
) {
    // The state row always shows. Every other row draws its own divider first, so dividers appear
    // only between rows that are present.
    WorkLabeledRow(resources.getString(R.string.work_state), issueStateSummary(resources, wire))
    // Owners come from the shown wire, so after a write they follow the server's reply.
    val owners = IssueThread.owners(wire)
    // Assignees are editable only when the facets offer any.
    if (facetsOf(facetsState).assignees.isNotEmpty()) {
        WorkDivider()
        Box(
            modifier = Modifier.alpha(if (disabledOf(disabledState)) 0.45f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            WorkLabeledRow(
                resources.getString(R.string.work_assignees),
                owners.takeIf { it.isNotEmpty() }?.joinToString(", ")
                    ?: resources.getString(R.string.work_nobody),
                onClick = { if (!disabledOf(disabledState)) setPickerOpen(pickerOpenState, true) },
            )
        }
    } else if (owners.isNotEmpty()) {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_assignees), owners.joinToString(", "))
    }
    val labels = IssueLabels.drawable(wire)
    // With label facets, the block carries a picker menu. Otherwise any existing labels are listed
    // read-only, and with neither, nothing is drawn.
    if (facetsOf(facetsState).labels.isNotEmpty()) {
        WorkDivider()
        LabelsBlock(
            title = resources.getString(R.string.work_labels),
            labels = labels,
            menu = {
                IssueLabelsRow(wire, resources, store, baseWire, sessionKey, state, disabledState, facetsState, dirtyState, busyState, scope)
            },
        )
    } else if (labels.isNotEmpty()) {
        WorkDivider()
        LabelsBlock(resources.getString(R.string.work_labels), labels)
    }
    val milestone = milestoneSummary(resources, wire)
    // Choosing none sends Patch.Null to clear the milestone, and choosing a number sends
    // Patch.Value. chosen is the current milestone number, or null when there is none.
    if (facetsOf(facetsState).milestones.isNotEmpty()) {
        WorkDivider()
        MilestoneMenuRow(
            facets = facetsOf(facetsState),
            chosen = wire.milestoneDetail?.number,
            enabled = !disabledOf(disabledState),
            summary = milestone ?: resources.getString(R.string.work_none),
            noneTitle = resources.getString(R.string.work_none),
            onChange = { number ->
                writeIssue(
                    scope, disabledState, store, state, dirtyState, busyState,
                    baseUpdate(baseWire, sessionKey)
                        .copy(milestone = if (number != null) Patch.Value(number) else Patch.Null),
                )
            },
        )
    } else if (milestone != null) {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_milestone), milestone)
    }
    wire.issueType?.let {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_issue_type), it)
    }
    // The sub-issue list needs loaded detail. Until the detail loads, or when its list is empty,
    // the row falls back to the counts in wire.subIssues.
    val subIssues: List<CrmSubIssue> = detailOf(state)?.subIssueList.orEmpty()
    if (subIssues.isNotEmpty()) {
        WorkDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Any state other than OPEN counts as closed. E.g. three children with one open give 2
            // and 3 as the heading's arguments.
            val closedCount = subIssues.count { it.state != CrmIssueState.OPEN }
            Text(
                text = resources.getString(R.string.work_sub_issues_named, closedCount, subIssues.size),
                color = palette.secondary,
                style = StarlingsType.caption,
            )
            for (child in subIssues) {
                val open = child.state == CrmIssueState.OPEN
                // Each child opens its url in a viewer instead of inside this screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            role = Role.Button,
                            onClick = { openSubIssue(context, child) },
                        )
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (open) Icons.Filled.RadioButtonChecked else Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = palette.secondary,
                    )
                    // Titles are cut to one line. Closed children are drawn in the secondary
                    // colour, open ones in the primary colour.
                    Text(
                        text = "#${child.number}  ${child.title}",
                        color = if (open) palette.primary else palette.secondary,
                        maxLines = 1,
                        style = StarlingsType.caption,
                    )
                }
            }
        }
    } else {
        // These counts come from the row rather than the detail and are narrowed with toInt for
        // the string arguments.
        wire.subIssues?.let {
            WorkDivider()
            WorkLabeledRow(
                resources.getString(R.string.work_sub_issues),
                resources.getString(R.string.work_sub_issues_done, it.completed.toInt(), it.total.toInt()),
            )
        }
    }
    // The closed row shows only when closedAt parses, and it shows both date and time.
    TaskDates.parse(wire.closedAt)?.let {
        WorkDivider()
        WorkLabeledRow(resources.getString(R.string.work_closed), WorkFormat.dateTime(it))
    }
}

/**
 * Label picker row of the issue screen. Choosing labels writes them back to the issue.
 */
@Composable
private fun IssueLabelsRow(
    current: CrmIssueWire,
    resources: Resources,
    store: WorkStore,
    issue: CrmIssueWire,
    repoFullName: String?,
    detailState: MutableState<CrmIssueDetailWire?>,
    busyState: MutableState<Boolean>,
    facetsState: MutableState<IssueFacets>,
    commentState: MutableState<String>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
) {
    // Here busyState is the Boolean write flag, commentState the comment draft and messageState
    // the error text, as issueWorkSection passes them.
    val facets = facetsValue(facetsState)
    // A selection replaces the whole label list. The row is disabled while busy, and writeIssue
    // also refuses a call while another write is running.
    LabelsMenuRow(
        facets,
        current.labels,
        !busyValue(busyState),
        if (current.labels.isEmpty()) {
            resources.getString(work.starlings.android.R.string.work_none)
        } else {
            resources.getString(work.starlings.android.R.string.work_n_chosen, current.labels.size)
        },
    ) { selected ->
        writeIssue(
            scope = scope,
            busyState = busyState,
            store = store,
            detailState = detailState,
            commentState = commentState,
            messageState = messageState,
            update = baseUpdate(issue, repoFullName).copy(labels = selected),
        )
    }
}

private fun openSubIssue(context: Context, subIssue: CrmSubIssue) {
    openUrl(context, subIssue.url)
}

@Composable
private fun ColumnScope.IssueActions(
    open: Boolean,
    context: Context,
    store: WorkStore,
    issue: CrmIssueWire,
    repoFullName: String?,
    detailState: MutableState<CrmIssueDetailWire?>,
    busyState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    commentState: MutableState<String>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    palette: StarlingsPalette,
) {
    // The field and the send button share one Box, with the button aligned to the field's
    // centre-end.
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        StarlingsField(
            value = textValue(commentState),
            onValueChange = { setText(commentState, it) },
            label = stringResource(work.starlings.android.R.string.work_write_comment),
            singleLine = false,
            maxLines = 6,
            minHeight = 40.dp,
        )
        // Send works only for non-blank text while no write is running. The trimmed draft is sent,
        // and writeIssue clears it only after the server accepts it.
        val ready = textValue(commentState).isNotBlank() && !busyValue(busyState)
        val commentLabel = stringResource(work.starlings.android.R.string.work_comment)
        // Send button drawn over the end of the comment field.
        Box(
            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterEnd).padding(end = 6.dp).size(36.dp)
                .clickable(enabled = ready, role = Role.Button) {
                    writeIssue(
                        scope = scope,
                        busyState = busyState,
                        store = store,
                        detailState = detailState,
                        commentState = commentState,
                        messageState = messageState,
                        update = baseUpdate(issue, repoFullName).copy(comment = textValue(commentState).trim()),
                    )
                }
                .clearAndSetSemantics {
                    // Replaces the icon's semantics with one button labelled by the comment
                    // string.
                    contentDescription = commentLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.ArrowUpward,
                contentDescription = null,
                tint = if (ready) palette.accent else palette.secondary,
            )
        }
    }
    WorkDivider()
    // Title and action follow open. Closing sends a CLOSE change and reopening sends a REOPEN,
    // both built by IssueWrites.stateChange.
    WorkActionRow(
        title = if (open) {
            stringResource(work.starlings.android.R.string.work_close_issue)
        } else {
            stringResource(work.starlings.android.R.string.work_reopen_issue)
        },
        onClick = {
            closeOrReopen(
                open,
                issue,
                repoFullName,
                scope,
                busyState,
                store,
                detailState,
                commentState,
                messageState,
            )
        },
        enabled = !busyValue(busyState),
    )
    // Closing as not planned is offered only while the issue is open. It sends the closed state
    // with the NOT_PLANNED reason.
    if (open) {
        WorkDivider()
        WorkActionRow(
            title = stringResource(work.starlings.android.R.string.work_close_not_planned),
            onClick = {
                writeIssue(
                    scope = scope,
                    busyState = busyState,
                    store = store,
                    detailState = detailState,
                    commentState = commentState,
                    messageState = messageState,
                    update = baseUpdate(issue, repoFullName).copy(
                        state = CrmIssueState.CLOSED,
                        stateReason = CrmIssueUpdateStateReason.NOT_PLANNED,
                    ),
                )
            },
            enabled = !busyValue(busyState),
        )
    }
    WorkDivider()
    // Editing waits for the detail because the sheet's body field starts from detail.body.
    WorkActionRow(
        title = stringResource(work.starlings.android.R.string.work_edit_issue),
        onClick = { setEditing(editingState, true) },
        enabled = !busyValue(busyState) && detailValue(detailState) != null,
    )
    WorkDivider()
    // Opening in a browser makes no write, so this row stays enabled while busy.
    WorkActionRow(
        title = stringResource(work.starlings.android.R.string.work_open_in_github),
        onClick = { openGithub(context, issue) },
        trailing = true,
    )
}

/** The update every issue write starts from: the issue's address and its project. */
private fun baseUpdate(issue: CrmIssueWire, projectId: String?) = CrmIssueUpdate(issue.owner, issue.repo, issue.number, projectId)

/**
 * Sends one issue write unless another is in flight; the page shows what the server returns. A
 * sent comment clears the draft; a failure shows its message.
 */
private fun writeIssue(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>,
    commentState: MutableState<String>,
    messageState: MutableState<String?>,
    update: CrmIssueUpdate,
) {
    // A call made while another write runs returns at once and is not queued. The flag is set
    // before the launch, so a second tap in the same frame is also refused.
    if (busyState.value) return
    busyState.value = true
    scope.launch {
        try {
            // The returned issue replaces the detail wholesale, which also refreshes shown and the
            // work rows.
            detailState.value = store.client.call(WorkExtraRoutes.updateIssue(update)).issue
            // Only a write that carried a comment clears the draft, so label, milestone or state
            // writes leave typed text alone.
            if (update.comment != null) commentState.value = ""
            messageState.value = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            messageState.value = e.workMessage()
        } finally {
            busyState.value = false
        }
    }
}

/** Closes an open issue as completed, or reopens a closed one. */
private fun closeOrReopen(
    open: Boolean, issue: CrmIssueWire, projectId: String?, scope: CoroutineScope, busyState: MutableState<Boolean>, store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>, commentState: MutableState<String>, messageState: MutableState<String?>,
) = writeIssue(scope, busyState, store, detailState, commentState, messageState,
    IssueWrites.stateChange(if (open) IssueStateChange.CLOSE else IssueStateChange.REOPEN, issue, projectId))

private fun openGithub(context: Context, issue: CrmIssueWire) = openUrl(context, issue.url)
/**
 * Plain getters and setters over MutableState, used by helpers that receive state holders instead
 * of values.
 */
private fun busyValue(state: MutableState<Boolean>): Boolean = state.value
private fun disabledOf(state: MutableState<Boolean>): Boolean = state.value
private fun textValue(state: MutableState<String>): String = state.value
private fun setText(state: MutableState<String>, text: String) { state.value = text }
private fun detailValue(state: MutableState<CrmIssueDetailWire?>): CrmIssueDetailWire? = state.value
private fun detailOf(state: MutableState<CrmIssueDetailWire?>): CrmIssueDetailWire? = state.value
private fun facetsValue(state: MutableState<IssueFacets>): IssueFacets = state.value
private fun facetsOf(state: MutableState<IssueFacets>): IssueFacets = state.value
private fun setPickerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setEditing(state: MutableState<Boolean>, editing: Boolean) { state.value = editing }

private fun setPicking(state: MutableState<Boolean>, picking: Boolean) { state.value = picking }
private fun setSaving(state: MutableState<Boolean>, saving: Boolean) { state.value = saving }
private fun setTitle(state: MutableState<String>, text: String) { state.value = text }
private fun setDescription(state: MutableState<String>, text: String) { state.value = text }

private fun toggleStatus(
    closed: Boolean,
    issue: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    savingFlag: MutableState<Boolean>,
    store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String?>,
) {
    val state = CrmIssueState(if (closed) "closed" else "open")
    writeIssue(scope, savingFlag, store, detailState, titleState, descriptionState,
        baseUpdate(issue, author).copy(state = state))
}

private fun openIssue(context: Context, issue: CrmIssueWire) = openUrl(context, issue.url)

private fun applyLabels(
    current: List<String>,
    pickingFlag: MutableState<Boolean>,
    issue: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    savingFlag: MutableState<Boolean>,
    store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String?>,
    chosen: List<String>,
) {
    setPicking(pickingFlag, false)
    if (chosen.toSet() == current.toSet()) return
    writeIssue(scope, savingFlag, store, detailState, titleState, descriptionState,
        baseUpdate(issue, author).copy(labels = chosen))
}

private fun titleValue(state: MutableState<String>): String = state.value

private fun descriptionValue(state: MutableState<String>): String = state.value

private fun saveEdits(
    savingFlag: MutableState<Boolean>,
    issue: CrmIssueWire,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    detailState: MutableState<CrmIssueDetailWire?>,
    target: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    storeSavingFlag: MutableState<Boolean>,
    store: WorkStore,
    titleOut: MutableState<String>,
    descriptionOut: MutableState<String?>,
) {
    setSaving(savingFlag, false)
    val keptTitle = titleValue(titleState)
    val keptBody = descriptionValue(descriptionState)
    val edits = IssueThread.edits(
        keptTitle, keptBody,
        issue.title, detailValue(detailState)?.body ?: "",
    ) ?: return
    val newTitle = edits.first
    val newBody = edits.second
    val empty = newTitle == null && newBody == null
    if (empty) return
    writeIssue(scope, storeSavingFlag, store, detailState, titleOut, descriptionOut,
        baseUpdate(target, author).copy(title = newTitle, body = newBody))
}

/** The editable title and description, with the attribution note below. */
@Composable
private fun ColumnScope.IssueSheetContent(
    palette: StarlingsPalette,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StarlingsField(
            value = titleValue(titleState),
            onValueChange = remember { { text: String -> setTitle(titleState, text) } },
            label = stringResource(R.string.work_title_field),
        )
        StarlingsField(
            value = descriptionValue(descriptionState),
            onValueChange = remember { { text: String -> setDescription(descriptionState, text) } },
            label = stringResource(R.string.work_description),
            singleLine = false,
            maxLines = 20,
        )
        Text(
            stringResource(R.string.work_written_in_your_name),
            color = palette.secondary,
            style = StarlingsType.footnote,
        )
    }
}
