package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import work.starlings.android.R

private fun currentText(committed: MutableState<String>): String {
    return committed.value
}

private fun setState(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    s: IssueFilter.State,
) {
    onFilter(f.copy(state = s))
}

private fun setSort(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    s: IssueFilter.Sort,
) {
    onFilter(f.copy(sort = s))
}

private fun clearLabels(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(labels = emptyList()))
}

private fun setLabel(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    it: String,
) {
    // Replaces any existing labels rather than appending, so the filter holds exactly one label
    // afterward.
    onFilter(f.copy(labels = listOf(it)))
}

private fun clearAuthor(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(author = null))
}

private fun setAuthorNone(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    // Stores the literal string "none", which is distinct from null; clearAuthor uses null
    // instead.
    onFilter(f.copy(author = "none"))
}

private fun setAuthor(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    it: String,
) {
    onFilter(f.copy(author = it))
}

private fun clearAssignee(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(assignee = null))
}

private fun setAssigneeNone(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    // Same split as author: null clears the assignee field, while "none" is kept as a literal
    // value.
    onFilter(f.copy(assignee = "none"))
}

private fun setAssignee(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    it: String,
) {
    onFilter(f.copy(assignee = it))
}

private fun sortTitle(
    r: Resources,
    s: IssueFilter.Sort,
): String =
    when (s) {
        IssueFilter.Sort.UPDATED -> r.getString(R.string.work_sort_updated)
        // CREATED is labelled with the "newest" string, not a "created" one.
        IssueFilter.Sort.CREATED -> r.getString(R.string.work_sort_newest)
        IssueFilter.Sort.COMMENTS -> r.getString(R.string.work_sort_comments)
    }
