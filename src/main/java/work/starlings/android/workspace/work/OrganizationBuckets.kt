package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectWire

/**
 * Folds the shown companies into their organizations.
 */
internal object OrganizationBuckets {

    /**
     * One organization group: its id as [key], the name of its first row, whether it has
     * siblings, and its rows in the order they were shown.
     */
    data class Bucket(val key: String, val name: String?, val named: Boolean, val rows: List<CrmSubjectWire>)

    /**
     * Organization order follows the order of the rows as given. Companies with no
     * organization close the list, under the key `none`.
     */
    fun of(subjects: List<CrmSubjectWire>): List<Bucket> {
        val order = mutableListOf<String>()
        val groups = linkedMapOf<String, MutableList<CrmSubjectWire>>()
        val loose = mutableListOf<CrmSubjectWire>()

        subjects.forEach { subject ->
            val closed = subject.organizationId?.takeIf(String::isNotEmpty)
            // A blank organizationId counts the same as a missing one, so that row goes to the
            // loose list.
            when (closed) {
                null -> loose += subject
                else -> {
                    // The key is recorded before getOrPut creates its group, which keeps
                    // organizations in order of first appearance.
                    if (closed !in groups) order += closed
                    groups.getOrPut(closed) { mutableListOf() } += subject
                }
            }
        }

        val buckets = order.map { key ->
            val rows = groups.getValue(key)
            // The first row's subtitle stands in when it has no organizationName. A group is named
            // only when two or more rows share the id.
            Bucket(key, rows.first().organizationName ?: rows.first().subtitle, rows.size > 1, rows)
        }
        /**
         * The loose rows are marked named only when at least one organization bucket comes before
         * them.
         */
        return if (loose.isEmpty()) buckets
        else buckets + Bucket("none", null, buckets.isNotEmpty(), loose)
    }
}
