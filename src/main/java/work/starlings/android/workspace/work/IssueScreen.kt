package work.starlings.android.workspace.work

import kotlinx.coroutines.launch
import work.starlings.android.ui.StarlingsField
import work.starlings.contracts.CrmIssueUpdate
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mood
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.team.MarkdownText
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire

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
    // Keyed on owner, repo and number, so a different issue starts empty with no stale error;
    // projectId is not a key and does not reload.
    val wire = remember(owner, repo, number) { mutableStateOf<CrmIssueWire?>(null) }
    val error = remember(owner, repo, number) { mutableStateOf<String?>(null) }
    LaunchedEffect(owner, repo, number) {
        try {
            val thread = IssueThread
            wire.value = thread.row(store.client.call(WorkExtraRoutes.issue(owner, repo, number)).issue)
        } catch (cause: Exception) {
            // Cancellation is rethrown so that leaving the screen or switching issues stops the
            // load without it being shown as an error message.
            if (cause is CancellationException) {
                throw cause
            }
            error.value = workMessage(cause)
        }
    }
    val current = wire.value
    // Once the issue has arrived it replaces the loading layout entirely.
    if (current != null) {
        IssueScreen(store, current, projectId, onBack)
        return
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        // Title reads like "app#12" for repo "app" and number 12.
        WorkTopBar(
            title = "$repo#$number",
            back = stringResource(R.string.work_back),
            onBack = onBack,
        )
        WorkSection {
            // Placeholder rows stay until a failure is recorded.
            val failure = error.value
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
    // Only the loaded detail and the facets are keyed to the issue id, so opening another issue
    // clears them. Error, busy and the comment draft are not keyed and carry over.
    var detail by remember(issue.id) { mutableStateOf<CrmIssueDetailWire?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var comment by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    var facets by remember(issue.id) { mutableStateOf(IssueFacets.NONE) }
    var assigneePickerOpen by remember { mutableStateOf(false) }

    // The loaded detail supersedes the row passed in.
    val shown = detail?.let { IssueThread.row(it) } ?: issue
    val isOpen = shown.state == CrmIssueState.OPEN
    val number = "#${shown.number}"

    // Facets load in their own effect, so the assignee picker list does not wait for the issue
    // detail.
    LaunchedEffect(issue.id) { facets = store.issueFacets(issue.owner, issue.repo) }
    LaunchedEffect(issue.id) {
        try {
            detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
            error = null
        } catch (cause: Exception) {
            // A cancellation, such as leaving the screen or switching issue, must propagate rather
            // than appear as an error message.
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
                        // A null, empty or whitespace-only body all fall back to the
                        // no-description placeholder.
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

            WorkSection(header = { WorkHeaderTitle(stringResource(R.string.work_assignees)) }) {
                val owners = IssueThread.owners(shown)
                // With no assignees, joinToString yields an empty string, which ifEmpty turns into
                // the placeholder. Otherwise logins are joined with ", ".
                Text(
                    owners.joinToString().ifEmpty { stringResource(R.string.work_no_assignees) },
                    color = colors.primary,
                    style = StarlingsType.body,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) { assigneePickerOpen = true }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

            val d = detail
            val entries = d?.let { IssueThread.entries(it) }
            // The d != null check only lets the compiler treat d as non-null. A non-empty entries
            // list already implies a loaded detail.
            if (!entries.isNullOrEmpty() && d != null) {
                WorkSection(header = { WorkHeaderTitle(stringResource(R.string.work_activity)) }) {
                    entries.forEachIndexed { index, entry ->
                        if (index > 0) WorkDivider()
                        when (entry) {
                            is IssueEntry.Comment -> CommentRow(entry)
                            is IssueEntry.Event -> EventRow(entry)
                        }
                    }
                    // The server can return fewer comments than the issue's total count. For
                    // example, 30 loaded out of 45 adds a note saying 30 of 45 are shown.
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
                StarlingsField(comment, { comment = it }, stringResource(R.string.work_write_comment), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), minLines = 4)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(
                        onClick = {
                            run(store, scope, setError = { error = it }, setBusy = { busy = it }) {
                                // The detail is refetched after the mutation so the thread shows
                                // the server's version. The draft is cleared only after both calls
                                // succeed, so a failed send keeps the typed text.
                                store.commentIssue(issue, comment)
                                detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                                comment = ""
                            }
                        },
                        enabled = comment.isNotBlank() && !busy,
                    ) { Text(stringResource(R.string.work_comment_send), color = colors.primary) }
                    TextButton(
                        onClick = {
                            run(store, scope, setError = { error = it }, setBusy = { busy = it }) {
                                // isOpen comes from the shown row, so this always asks for the
                                // opposite of the state currently displayed.
                                store.setIssueOpen(issue, open = !isOpen)
                                detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text(
                            stringResource(if (isOpen) R.string.work_close_issue else R.string.work_reopen_issue),
                            color = colors.primary,
                        )
                    }
                    TextButton(onClick = { editing = true }, enabled = !busy) {
                        Text(stringResource(R.string.work_edit), color = colors.primary)
                    }
                }
            }

            error?.let { message -> WorkSection { WorkErrorNotice(message) } }
        }
    }

    if (assigneePickerOpen) {
        val owners = IssueThread.owners(shown)
        // The picker closes only once the assignment and refetch succeed. On failure it stays open
        // and the error is shown.
        AssigneePickerSheet(facets.assignees, owners) { chosen ->
            run(store, scope, setError = { error = it }, setBusy = { busy = it }) {
                store.client.call(WorkExtraRoutes.updateIssue(CrmIssueUpdate(issue.owner, issue.repo, issue.number, projectId, assignees = chosen)))
                detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                assigneePickerOpen = false
            }
        }
    }
    if (editing) {
        // These fields are remembered inside the editing branch, so each opening starts again from
        // the current title and body.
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
        // listOfNotNull drops a missing date and the edited marker, so an unedited comment with no
        // date shows only the author, with no stray separators.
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
        // A null map is treated as empty, zero counts are dropped, and sorting by name keeps the
        // icon order stable. For example, {"heart": 2, "+1": 0, "eyes": 1} shows eyes 1, then
        // heart 2.
        val reactions = message.reactions.orEmpty()
            .filterValues { it > 0 }
            .toSortedMap()
        // When every count is zero or the map is absent, no clickable row is shown.
        if (reactions.isNotEmpty()) {
            val openReactions = resources.getString(R.string.work_react_on_github)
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
 * Names outside this list fall back to the generic reaction icon, so every count still gets an
 * icon.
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
    // listOfNotNull drops a missing day, so the line is then just the summary with no dangling " ·
    // " separator.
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
        // The arrow is decorative, so it has no content description. The text beside it carries
        // the meaning.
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
    // The actor falls back to the capitalised "somebody" because it leads the sentence. The object
    // slot uses the lower-case form.
    val who = summary.who ?: r.getString(R.string.work_somebody)
    val someone = r.getString(R.string.work_somebody_lower)
    // This when is the return value, so it must cover every Phrase. A new phrase will not compile
    // until it gets a branch here.
    return when (summary.phrase) {
        IssueThread.Phrase.ADDED_LABEL ->
            r.getString(R.string.work_ev_added, who, eventTextWhat(summary, r, R.string.work_a_label))
        IssueThread.Phrase.REMOVED_LABEL ->
            r.getString(R.string.work_ev_removed, who, eventTextWhat(summary, r, R.string.work_a_label))
        // Assignment falls back to a lower-case "somebody" rather than a generic noun, since the
        // missing detail is a person.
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
        // Sub-issue events reuse the added and removed templates, with a sub-issue noun in place
        // of the label noun.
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
    val opener = issue.author
        ?.let { r.getString(R.string.work_opened_by, it.login) }
        ?: r.getString(R.string.work_opened)
    // When parse gives null, the opened line omits its date part rather than failing.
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
    // Without milestone detail, this falls back to the bare milestone name. That name may be null,
    // which means there is no milestone line.
    val milestone = issue.milestoneDetail ?: return issue.milestone
    val due = TaskDates.parse(milestone.dueOn)
    return if (due != null) {
        r.getString(R.string.work_milestone_due, milestone.title, WorkFormat.day(due))
    } else {
        milestone.title
    }
}

private fun openUrl(context: Context, url: String) {
    // Any failure to start the viewer, such as no app handling the link or a malformed URL, is
    // swallowed, so the tap does nothing instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/** Runs one issue write with the page busy, showing its failure; cancellation is not a failure. */
private fun run(store: WorkStore, scope: CoroutineScope, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit, block: suspend () -> Unit) {
    setBusy(true)
    scope.launch {
        try {
            block()
            setError(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(e.workMessage())
        } finally {
            setBusy(false)
        }
    }
}
