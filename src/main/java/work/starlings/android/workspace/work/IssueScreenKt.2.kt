package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmIssueWire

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
