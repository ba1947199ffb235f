/*
 * Appends the subject history pane's items to a lazy list in a fixed order: an optional error
 * banner, a filter picker, one section per timeline group, a loading spinner, an empty-state note
 * and a closing label. The caller owns the `filter` MutableState. The picker writes to it, and the
 * match count and the no-match message read it. Whether each optional item appears depends only on
 * `state.interactions`, `state.isLoading`, `state.errorMessage` and whether `groups` is empty.
 * Every item has a string key, so these keys must not repeat.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection

// Builds the lazy list contents of the subject history pane: the error banner, the filter
// picker, the grouped timeline rows, the loading and empty states, and the closing item.
internal fun LazyListScope.subjectHistoryContent(
    state: SubjectHistoryState,
    groups: List<HistoryTimeline.Group>,
    resources: Resources,
    scope: CoroutineScope,
    filter: MutableState<InteractionFilter>,
    onOpenMail: (HistoryTimeline.Entry) -> Unit,
) {
    state.errorMessage?.let { message ->
        item(key = "error") {
            WorkSection {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry runs `state.load()` in the caller's coroutine scope, and `runCatching`
                // discards any exception it throws, so a failed retry does not escape the launched
                // coroutine.
                TextButton(onClick = {
                    scope.launch { runCatching { state.load() } }
                }) {
                    Text(resources.getString(R.string.work_action_retry))
                }
            }
        }
    }
    if (state.interactions.isNotEmpty()) {
        item(key = "filter") {
            // The count covers all of the subject's interactions under the current filter. For
            // example, if 5 of 12 interactions match, the label reads "5 of 12". If all 12 match,
            // it reads just "12".
            val matches = state.interactions.count { filter.value.matches(it) }
            WorkSection(
                label = {
                    Text(
                        resources.getString(R.string.work_ix_filter).uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        if (matches == state.interactions.size) {
                            "${state.interactions.size}"
                        } else {
                            "$matches of ${state.interactions.size}"
                        },
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            ) {
                // Every `InteractionFilter` entry is offered, each paired with its localized
                // label, in the order the entries are declared.
                MenuPicker(
                    label = resources.getString(R.string.work_ix_filter),
                    options = InteractionFilter.entries.map { it to HistoryText.filter(resources, it) },
                    selection = filter.value,
                    onChange = { filter.value = it },
                )
            }
        }
    }
    // Each group's key is its localized day label. Two groups with the same label, or a label
    // equal to "error", "filter", "loading", "empty" or "end", would give the list duplicate keys.
    groups.forEach { group ->
        item(key = HistoryText.day(resources, group.day)) {
            WorkSection(
                label = {
                    WorkHeaderTitle(HistoryText.day(resources, group.day))
                },
            ) {
                group.rows.forEachIndexed { index, entry ->
                    if (index > 0) WorkDivider()
                    // Only interaction rows are clickable, and they hand the whole entry to
                    // `onOpenMail`. Event rows show only their message.
                    when (entry) {
                        is HistoryTimeline.Entry.Interaction -> InteractionRow(
                            resources,
                            entry.interaction,
                            { onOpenMail(entry) },
                        )
                        is HistoryTimeline.Entry.Event -> EventRow(entry.message)
                    }
                }
            }
        }
    }
    // The spinner appears only while nothing has loaded yet. A reload that already has
    // interactions keeps the list on screen with no spinner.
    if (state.interactions.isEmpty() && state.isLoading) {
        item(key = "loading") {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            ) {
                CircularProgressIndicator(strokeWidth = 2.5.dp, modifier = Modifier.size(16.dp))
            }
        }
    }
    // The note is held back while loading or while the error banner is showing, so the pane never
    // claims to be empty when it is still busy or has failed.
    if (groups.isEmpty() && !state.isLoading && state.errorMessage == null) {
        item(key = "empty") {
            WorkSection {
                WorkNote(
                    if (state.interactions.isEmpty()) {
                        resources.getString(
                            R.string.work_ix_nothing_filed,
                            state.subject.title,
                        )
                    } else {
                        resources.getString(
                            R.string.work_ix_no_match,
                            HistoryText.filter(resources, filter.value).lowercase(),
                        )
                    },
                )
            }
        }
    }
    // This item is added unconditionally, so the list always has at least one item.
    item(key = "end") {
        Text(
            "end of file",
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp),
            textAlign = TextAlign.Center,
        )
    }
}
