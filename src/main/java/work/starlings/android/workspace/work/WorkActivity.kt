package work.starlings.android.workspace.work

import work.starlings.android.Search
import work.starlings.contracts.InboxRecentEntry

/**
 * Filtering and row text for recent work activity.
 */
object WorkActivity {

    /** A blank query matches everything; otherwise the entry's title or its subject's title. */
    fun matches(entry: InboxRecentEntry, query: String): Boolean =
        query.isBlank() || Search.matches(query, entry.title, entry.subject.title)

    /** The subject's title, followed by the entry's date when it parses. */
    fun detail(entry: InboxRecentEntry): String = listOfNotNull(
        entry.subject.title,
        TaskDates.parse(entry.date)?.let(WorkFormat::dateTime),
    ).joinToString(" \u00b7 ")
}
