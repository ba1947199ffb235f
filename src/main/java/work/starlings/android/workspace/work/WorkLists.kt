/*
 * Compose pieces for the work screens: a filter dropdown for the Unowned list, a foldable
 * recent-activity block, a GitHub username dialog and an uppercase bucket caption. The filter menu
 * and activity block own no data of their own. The menu derives its row counts from
 * UnownedSubjects on every recomposition and sends each pick back through onOrigin and onHidden,
 * so the caller must feed the new origin and hidden set back in for the rows to update. The
 * activity block reads the store's inbox, loading flag and error, and asks the store for a
 * refresh. Only the menu's open state and the dialog's typed text are held locally.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.MineFilter
import work.starlings.android.MineOriginFilter
import work.starlings.android.MineSectionFilter
import work.starlings.android.R
import work.starlings.android.WorkPlan
import work.starlings.android.ui.MenuHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmUnownedSubject

/** Filter menu for the Unowned list: picks the origin type and which subjects are hidden,
 *  with the live count on every row. */
@Composable
fun UnownedFilterMenu(
    all: WorkPlan<MineItem>,
    origin: MineOriginFilter,
    hidden: Set<String>,
    issueSubjects: Map<String, CrmUnownedSubject>,
    onOrigin: (MineOriginFilter) -> Unit,
    onHidden: (Set<String>) -> Unit,
) {
    val r = LocalContext.current.resources
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    // The clock and zone are read once per recomposition, so every origin row's count is computed
    // against the same instant.
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // Only the hidden set is applied here, not the current origin, so each origin row counts what
    // choosing that origin would show under the present hidden subjects.
    val shown = UnownedSubjects.shown(all, hidden, issueSubjects)
    // Choices depend on the origin but not on the hidden set, so hidden subjects stay listed as
    // unchecked rows and can be turned back on.
    val choices = UnownedSubjects.choices(all, origin, issueSubjects)

    Box(contentAlignment = Alignment.TopStart) {
        // Secondary while everything is shown; accent once anything is narrowed.
        val narrowed = origin != UnownedSubjects.defaultOrigin || hidden.isNotEmpty()
        WorkIconButton(
            Icons.Filled.FilterList,
            r.getString(R.string.work_filter_unowned),
            { expanded = true },
            if (narrowed) colors.accent else colors.secondary,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = colors.elevated,
        ) {
            MenuHeader(r.getString(R.string.work_type))
            for (candidate in MineOriginFilter.entries) {
                // The section is fixed to ALL, so counts differ only by origin.
                val count = shown.count(MineFilter(MineSectionFilter.ALL, candidate), now, zone)
                // Choosing an origin reports it and closes the menu in one tap.
                MenuChoice(
                    label = r.getString(R.string.work_counted, originTitle(r, candidate), count),
                    selected = candidate == origin,
                    onClick = { onOrigin(candidate); expanded = false },
                )
            }
            if (choices.isNotEmpty()) {
                HorizontalDivider(color = colors.border)
                MenuHeader(r.getString(R.string.work_subjects_header))
                // A subject row is checked while its key is not hidden.
                for (choice in choices) {
                    // Tapping a subject toggles its key and keeps the menu open, so several can be
                    // changed in a row. For example, with hidden {a}, tapping a sends {} and
                    // tapping b sends {a, b}.
                    MenuChoice(
                        label = r.getString(R.string.work_counted, choice.title, choice.count),
                        selected = choice.key !in hidden,
                        onClick = {
                            onHidden(if (choice.key in hidden) hidden - choice.key else hidden + choice.key)
                        },
                    )
                }
            }
            // The reset row appears only while something is hidden. It sends an empty set and
            // closes the menu.
            if (hidden.isNotEmpty()) {
                HorizontalDivider(color = colors.border)
                DropdownMenuItem(
                    text = {
                        Text(
                            r.getString(R.string.work_show_all_subjects),
                            color = colors.primary,
                            style = StarlingsType.body,
                        )
                    },
                    onClick = { onHidden(emptySet()); expanded = false },
                )
            }
        }
    }
}

/**
 * Maps each origin filter to its label. The when is exhaustive over the enum, so a new entry will
 * not compile until it gets a branch here.
 */
fun originTitle(r: Resources, filter: MineOriginFilter): String = r.getString(
    when (filter) {
        MineOriginFilter.ALL -> R.string.work_filter_all_work
        MineOriginFilter.TASK -> R.string.work_filter_tasks
        MineOriginFilter.ISSUE -> R.string.work_filter_issues
    }
)

/** The recent-activity block on a section page, filtered by [query]; it folds away. */
@Composable
fun ActivityBlock(
    store: WorkStore,
    query: String,
    folded: Boolean,
    onFold: () -> Unit,
    // Subjects whose rows get the unread dot; empty by default.
    unreadSubjects: Set<String> = emptySet(),
    onOpen: (SubjectRef) -> Unit,
) {
    val r = LocalContext.current.resources
    val inbox = store.inbox
    // A null inbox counts as an empty feed, so the block renders before the inbox arrives.
    val recent = inbox?.recent.orEmpty()
    // Matching happens before the fold check, so the counts and empty-state choice below always
    // use the query-filtered list.
    val shown = recent.filter { WorkActivity.matches(it, query) }

    WorkSection(
        title = {
            WorkFoldTitle(
                title = r.getString(R.string.work_activity),
                folded = folded,
                foldedLabel = r.getString(R.string.work_folded),
                openLabel = r.getString(R.string.work_open),
                onFold = onFold,
            )
        },
    ) {
        // When folded, only the title row is drawn.
        if (folded) return@WorkSection

        // Notes the time window the feed covers.
        WorkNote(r.getString(R.string.work_activity_window))

        for (item in shown) {
            // Each row opens its subject through onOpen, built from the item's kind, id and title
            // with the fourth argument null. The row gets the unread dot when its subject id is in
            // unreadSubjects.
            WorkRow(
                title = item.title,
                meta = { WorkMeta(WorkActivity.detail(item)) },
                onClick = { onOpen(SubjectRef(item.subject.kind, item.subject.id, item.subject.title, null)) },
                dot = item.subject.id in unreadSubjects,
                leading = {},
            )
        }
        // The loading note shows only when there are no rows, so rows already on screen stay put
        // during a reload.
        if (store.isLoading && shown.isEmpty()) WorkNote(r.getString(R.string.work_loading))
        // A partial feed or a failed load gets the retry notice instead of the empty note.
        val partial = inbox?.recentPartial.orEmpty()
        val incomplete = partial.isNotEmpty() || store.inboxError != null
        // The empty note needs a complete, loaded feed. A blank query gives the
        // no-activity-this-week text; any other query gives nothing-matches. For example, query
        // "x" with zero matches on a complete feed shows nothing-matches.
        if (shown.isEmpty() && !incomplete && !store.isLoading) {
            WorkNote(r.getString(if (query.isBlank()) R.string.work_no_activity_week else R.string.work_nothing_matches))
        }
        // This notice can show next to rows: a partial feed with matches shows both the rows and
        // the retry.
        if (incomplete) {
            WorkErrorNotice(
                message = r.getString(R.string.work_activity_partial),
                retryLabel = r.getString(R.string.work_retry),
                onRetry = { store.act { store.refreshInbox() } },
            )
        }
    }
}

/** Asks for the user's GitHub username and passes it to [onSave]. */
@Composable
fun GithubLoginDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val r = LocalContext.current.resources
    val colors = Starlings.colors
    // The typed text is remembered only while the dialog stays composed, so reopening it starts
    // empty.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(text); onDismiss() }) { Text(r.getString(R.string.work_save), color = colors.primary) } },
        dismissButton = { TextButton(onDismiss) { Text(r.getString(R.string.work_cancel), color = colors.primary) } },
        title = { Text(r.getString(R.string.work_your_github_username), color = colors.primary, style = StarlingsType.headline) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    r.getString(R.string.work_finds_issues),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
                // Newlines become spaces so the username stays on one line.
                StarlingsField(
                    text,
                    { text = it.replace('\n', ' ') },
                    r.getString(R.string.work_github_placeholder),
                )
            }
        },
        containerColor = colors.elevated,
    )
}

/**
 * Small uppercase secondary-colored caption with tight vertical padding, used to label a group of
 * rows.
 */
@Composable
fun BucketLine(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 2.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
    )
}
