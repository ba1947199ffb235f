package work.starlings.android.workspace.work

import java.util.Locale
import work.starlings.contracts.CrmIssueLabel
import work.starlings.contracts.CrmIssueWire

/** Pure model helpers for work labels. */
object IssueLabels {
    /** Parse a six-digit hex colour, with or without `#`, into an opaque ARGB long. */
    fun colour(hex: String?): Long? {
        val value = hex?.trim()?.lowercase()?.removePrefix("#") ?: return null
        // The three-digit form, such as "#abc", is rejected.
        if (value.length != 6) return null
        // Sets full alpha: "#1A2B3C" gives 0xff1a2b3c.
        return value.toLongOrNull(16)?.or(0xff000000L)
    }

    /** Up to two initials from the login's letter/digit runs, or `?` when there are none. */
    fun initials(login: String): String =
        login.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
            .take(2).joinToString("") { it.first().toString() }.uppercase().ifEmpty { "?" }

    /**
     * The labels to draw: the detailed labels when present, otherwise the plain
     * label names.
     */
    fun drawable(issue: CrmIssueWire): List<CrmIssueLabel> =
        issue.labelDetails?.takeIf { it.isNotEmpty() } ?: issue.labels.map {
            // Used when labelDetails is null or empty.
            CrmIssueLabel(it)
        }
}
