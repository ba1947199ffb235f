package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.team.MarkdownText
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire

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
                    owners.joinToString { o -> o.login }.ifEmpty { stringResource(R.string.work_no_assignees) },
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
                AppTextField(value = comment, onValueChange = { comment = it }, placeholder = { Text(stringResource(R.string.work_comment_placeholder)) }, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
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
                store.assignIssue(issue, chosen)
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
                    detail = store.client.call(WorkExtraRoutes.issue(issue.owner, issue.repo, issue.number)).issue
                    editing = false
                }
            },
        ) {
            AppTextField(value = editTitle, onValueChange = { editTitle = it }, placeholder = { Text(stringResource(R.string.work_title)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            AppTextField(value = editBody, onValueChange = { editBody = it }, placeholder = { Text(stringResource(R.string.work_issue_description)) }, modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp))
        }
    }
}

@Composable
private fun CommentRow(entry: IssueEntry.Comment) {
    val colors = Starlings.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(entry.comment.author, color = colors.primary, style = StarlingsType.bodyEmphasized)
        // An empty or whitespace-only comment is passed as a single space, so MarkdownText always
        // receives non-empty text.
        MarkdownText(entry.comment.body.trim().ifEmpty { " " }, emptyList(), repository = null)
    }
}

@Composable
private fun EventRow(entry: IssueEntry.Event) {
    val colors = Starlings.colors
    // Events without an actor login return before anything is emitted.
    val actor = entry.event.actor?.login ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Label events get the tag glyph, and every other kind gets the issue glyph.
        StarlingsIcon(
            when (entry.event.event) {
                "labeled", "unlabeled" -> StarlingsIconGlyph.tag
                else -> StarlingsIconGlyph.issue
            },
            tint = colors.secondary,
            size = 18.dp,
        )
        // Missing label, assignee, milestone or rename values render as empty strings. Only
        // milestoned events append the relative creation time, on its own line.
        Text(
            text = when (entry.event.event) {
                "labeled" -> stringResource(R.string.work_event_labeled, actor, entry.event.label?.name.orEmpty())
                "unlabeled" -> stringResource(R.string.work_event_unlabeled, actor, entry.event.label?.name.orEmpty())
                "assigned" -> stringResource(R.string.work_event_assigned, actor, entry.event.assignee?.login.orEmpty())
                "unassigned" -> stringResource(R.string.work_event_unassigned, actor, entry.event.assignee?.login.orEmpty())
                "milestoned" -> stringResource(R.string.work_event_milestoned, actor, entry.event.milestone?.title.orEmpty(), entry.event.created_at?.let { "\n" + StarlingsDate.relative(LocalContext.current.resources, it) }.orEmpty())
                "demilestoned" -> stringResource(R.string.work_event_demilestoned, actor, entry.event.milestone?.title.orEmpty())
                "renamed" -> stringResource(R.string.work_event_renamed, actor, entry.event.rename?.from.orEmpty(), entry.event.rename?.to.orEmpty())
                "closed" -> stringResource(R.string.work_event_closed, actor)
                "reopened" -> stringResource(R.string.work_event_reopened, actor)
                else -> return
            },
            color = colors.secondary,
            style = StarlingsType.caption,
        )
    }
}
