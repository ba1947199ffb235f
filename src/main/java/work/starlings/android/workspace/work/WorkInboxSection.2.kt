package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkNote
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.QuickNote

/** Section body for the inbox: the load error with a retry, the item rows, and an empty note. */
@Composable
private fun ColumnScope.InboxErrorsItemsNotes(
    collapsed: Boolean,
    store: WorkStore,
    items: List<InboxItem>,
    notes: List<QuickNote>,
    search: String,
    resources: Resources,
    doors: InboxDoors,
    onAnswer: (DecisionAsk) -> Unit,
    onConfirm: (AttentionRequest) -> Unit,
) {
    // A collapsed section draws nothing, not even the load error.
    if (!collapsed) {
        store.inboxError?.let {
            WorkErrorNotice(it, resources.getString(R.string.work_retry), { store.questionResolved() })
        }
        items.forEachIndexed { index, item ->
            if (index > 0) WorkDivider()
            InboxRow(store, item, doors, onAnswer, onConfirm)
        }
        // The empty note is held back while the load error shows. "Nothing needs you" appears only
        // when there are also no notes and no search text; otherwise the list is read as filtered.
        if (items.isEmpty() && store.inboxError == null) {
            WorkNote(
                stringResource(
                    if (notes.isEmpty() && search.isEmpty()) R.string.work_nothing_needs_you else R.string.work_nothing_matches
                )
            )
        }
    }
}

/** Section body listing quick notes first, then the inbox items, with a divider between every row. */
@Composable
private fun ColumnScope.InboxNotesThenItems(
    collapsed: Boolean,
    notes: List<QuickNote>,
    items: List<InboxItem>,
    store: WorkStore,
    now: Long,
    onSelectNote: (QuickNote) -> Unit,
    doors: InboxDoors,
    onAnswer: (DecisionAsk) -> Unit,
    onConfirm: (AttentionRequest) -> Unit,
) {
    if (!collapsed) {
        notes.forEachIndexed { index, note ->
            if (index > 0) WorkDivider()
            QuickNoteRow(store, note, now, onSelectNote)
        }
        items.forEachIndexed { index, item ->
            // The first item also gets a divider when notes sit above it.
            if (index > 0 || notes.isNotEmpty()) WorkDivider()
            InboxRow(store, item, doors, onAnswer, onConfirm)
        }
        // The note shows only when both lists are empty, since either one alone fills the section.
        if (notes.isEmpty() && items.isEmpty()) {
            WorkNote(stringResource(R.string.work_nothing_matches))
        }
    }
}

/** Footer text naming the sources that answered only partly, and whether comments were capped; null when there is nothing to say. */
private fun inboxFooter(r: Resources, response: InboxResponse): String? {
    val lines = buildList {
        if (response.partial.isNotEmpty()) {
            val nouns = response.partial.map { source ->
                val key = source.value
                // Sources missing from PARTIAL_NOUNS show their raw key, so an unknown source
                // still appears in the footer.
                var noun = PARTIAL_NOUNS[key] ?: key
                val taskPartial = response.taskPartial ?: emptyList()
                // Only the first three task names are listed and the rest are counted, so five
                // names read "… on a, b, c and 2 more".
                if (key == "task" && taskPartial.isNotEmpty()) {
                    noun = noun + " on " + taskPartial.take(3).joinToString(", ") +
                        (if (taskPartial.size > 3) " and " + (taskPartial.size - 3) + " more" else "")
                }
                noun
            }
            add(r.getString(R.string.work_inbox_partial, nouns.joinToString(", ")))
        }
        // A null capped list counts as empty, and only a "comment" cap adds the capped line.
        if ((response.capped ?: emptyList()).any { it.value == "comment" }) {
            add(r.getString(R.string.work_inbox_capped))
        }
    }
    // This returns null rather than an empty string when there is neither a partial nor a capped
    // line. Two lines are joined with a newline.
    return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
}

/** Display title for an inbox source key; unknown keys are returned as they are. */
fun inboxSourceTitle(r: Resources, source: String): String = when (source) {
    "submission" -> r.getString(R.string.work_source_submission)
    "question" -> r.getString(R.string.work_source_question)
    "all" -> r.getString(R.string.work_all_items)
    "card" -> r.getString(R.string.work_source_card)
    "note" -> r.getString(R.string.work_source_note)
    "task" -> r.getString(R.string.work_source_task)
    "booking" -> r.getString(R.string.work_source_booking)
    "guest" -> r.getString(R.string.work_source_guest)
    "sales" -> r.getString(R.string.work_source_sales)
    "followup" -> r.getString(R.string.work_source_followup)
    "decision" -> r.getString(R.string.work_source_decision)
    "interest" -> r.getString(R.string.work_source_interest)
    "commercial" -> r.getString(R.string.work_source_commercial)
    "mention" -> r.getString(R.string.work_source_mention)
    "comment" -> r.getString(R.string.work_source_comment)
    "invitation" -> r.getString(R.string.work_source_invitation)
    "forwarded" -> r.getString(R.string.work_source_forwarded)
    else -> source
}
