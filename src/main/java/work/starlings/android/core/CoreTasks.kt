package work.starlings.android.core

import java.text.Collator
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * The tasks view's own rules. Everything here is derived from the record.
 *
 * What lives here:
 *  - the done test and the toggle target, so the checkbox and the filter cannot
 *    disagree about what "done" is;
 *  - the grouping by project;
 *  - the due label and the responsible label;
 *  - the prefill for a new task in a section.
 */
object CoreTasks {

    /**
     * Only "completed" counts as done, so toggledStatus turns a cancelled or missing status into
     * "completed".
     */
    fun isDone(record: JsonObject): Boolean = record["status"].coreString() == "completed"

    /**
     * The status a tap on the box writes: the inverse of what the record says now.
     */
    fun toggledStatus(record: JsonObject): String =
        if (isDone(record)) "pending" else "completed"

    /**
     * A group of tasks that share a project.
     *
     * @param projectId the project the section links to, and seeds new tasks
     *   with. Null for the no-project section.
     */
    data class Section(
        val id: String,
        val title: String?,
        val projectId: String?,
        val records: List<JsonObject>,
    )

    // Id of the section for tasks without a project.
    private const val NO_PROJECT_ID = "\uFFFFno-project"

    /**
     * An empty title counts as no project, so such a task lands in the no-project section.
     */
    private fun projectName(record: JsonObject): String? =
        record["project"].coreObject()?.get("title").coreString()?.takeIf { it.isNotEmpty() }

    /**
     * Group the tasks by project and order everything.
     *
     * Project sections come first, ordered by title; tasks without a project
     * come last. Completion lives entirely *inside* a section.
     */
    fun sections(
        records: List<JsonObject>,
        showCompleted: Boolean,
        lingering: Set<String>,
        locale: Locale = Locale.getDefault(),
    ): List<Section> {
        // Cancelled tasks are dropped; completed ones are kept only when shown or lingering.
        val kept = records.filter { record ->
            when (record["status"].coreString()) {
                "cancelled" -> false
                "completed" -> showCompleted || record.coreId in lingering
                else -> true
            }
        }

        // Tasks are keyed by project title, not id. Tasks whose projects share a title share one
        // section. Every untitled task goes under the "" key.
        val grouped = kept.groupBy { record -> projectName(record).orEmpty() }
        // Locale-aware, ignoring case and accents.
        val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }

        // At PRIMARY strength, titles that differ only by case or accent compare equal. Those
        // sections keep the order in which groupBy first met them, because the sort is stable.
        val named = grouped.keys
            .filter { it.isNotEmpty() }
            .sortedWith(collator)
            .map { title ->
                val sectionRecords = sorted(grouped[title].orEmpty(), lingering)
                // The title doubles as the section id. The no-project id starts with U+FFFF, so it
                // is unlikely to match a real title.
                Section(
                    id = title,
                    title = title,
                    // The section's project id comes from its first task.
                    projectId = sectionRecords.firstOrNull()?.get("project_id").coreString(),
                    records = sectionRecords,
                )
            }
            .toMutableList()

        // Tasks without a project go last.
        val unsorted = grouped[""].orEmpty()
        if (unsorted.isNotEmpty()) {
            // Appending after the sorted list keeps the no-project section last, whatever the
            // collator does with its key.
            named += Section(
                id = NO_PROJECT_ID,
                title = null,
                projectId = null,
                records = sorted(unsorted, lingering),
            )
        }
        return named
    }

    fun sorted(records: List<JsonObject>, lingering: Set<String>): List<JsonObject> =
        records.sortedWith(Comparator { a, b -> compare(a, b, lingering) })

    /**
     * A ticked task still in lingering sorts as open, so it keeps its place until it leaves the
     * set.
     */
    private fun done(record: JsonObject, lingering: Set<String>): Boolean =
        isDone(record) && record.coreId !in lingering

    private fun dueDate(record: JsonObject): String? =
        record["due_date"].coreString()?.takeIf { it.isNotEmpty() }

    /**
     * Instants are compared as text. A record with neither field gets "", which is the oldest
     * under newest-first, so it sorts last among its ties.
     */
    private fun recency(record: JsonObject): String =
        record["completed_at"].coreString()
            ?: record["created_at"].coreString().orEmpty()

    /**
     * Open work by what falls due next, a task with no due date after every task
     * with one, then finished work after all of it.
     *
     * A task in [lingering] counts as open, so it stays where it was for a moment
     * after being ticked.
     *
     * Remaining ties are ordered newest first by the completion instant, or the
     * creation instant when there is none.
     */
    private fun compare(a: JsonObject, b: JsonObject, lingering: Set<String>): Int {
        val aDone = done(a, lingering)
        val bDone = done(b, lingering)
        // Open work always comes before finished work.
        if (aDone != bDone) return if (aDone) 1 else -1

        // Due dates order open and lingering tasks only. Finished tasks go straight to recency.
        if (!aDone) {
            val aDue = dueDate(a)
            val bDue = dueDate(b)
            when {
                // Equal dates, including two missing ones, fall through to recency.
                aDue == bDue -> Unit
                // A missing due date sorts after any present one. The date here is raw text, so an
                // unparseable value still takes part.
                aDue == null -> return 1
                bDue == null -> return -1
                // ISO dates order like dates.
                else -> return aDue.compareTo(bDue)
            }
        }

        // Newest first.
        return recency(b).compareTo(recency(a))
    }

    /**
     * Who is responsible for a task.
     */
    sealed interface Responsible {
        data object Client : Responsible
        data object Envisioning : Responsible
        data class Named(val name: String) : Responsible
    }

    /**
     * A task's due date relative to today.
     */
    sealed interface Due {
        data object Today : Due
        data object Tomorrow : Due
        data object Yesterday : Due
        data class Day(val date: LocalDate) : Due
    }

    /**
     * The due label of a task, or null when it has no readable due date.
     */
    fun due(record: JsonObject, today: LocalDate = LocalDate.now()): Due? {
        val raw = record["due_date"].coreString()?.takeIf { it.isNotEmpty() } ?: return null
        // Text that does not parse as a yyyy-MM-dd date gives no label at all.
        val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return null
        return when (date) {
            today -> Due.Today
            today.plusDays(1) -> Due.Tomorrow
            today.minusDays(1) -> Due.Yesterday
            else -> Due.Day(date)
        }
    }

    /**
     * Who is on a task: for `team`, the named assignee or else the team itself;
     * for `client`, the client. Null when the responsible party is anything else.
     */
    fun responsible(record: JsonObject): Responsible? =
        when (record["responsible_party"].coreString()) {
            "team" -> assigneeName(record)?.let { Responsible.Named(it) } ?: Responsible.Envisioning
            "client" -> Responsible.Client
            else -> null
        }

    /** The first non-empty of the assignee's name, `assignee_name`, and the assignee's email. */
    private fun assigneeName(record: JsonObject): String? {
        val assignee = record["assignee"].coreObject()
        return listOf(
            assignee?.get("name").coreString(),
            record["assignee_name"].coreString(),
            assignee?.get("email").coreString(),
        ).firstNotNullOfOrNull { it?.takeIf { value -> value.isNotEmpty() } }
    }

    /**
     * The fields a new task in this section starts with.
     *
     * Adding from a section is adding "for *this project*" — so the answer is
     * already known and the sheet stops asking it.
     */
    fun prefill(section: Section): Map<String, String> = buildMap {
        // The no-project section has no projectId, so it yields an empty map and the sheet still
        // asks.
        section.projectId?.let { put("project_id", it) }
    }

    /** Preference key for showing completed tasks. */
    const val SHOW_COMPLETED_KEY = "crm.tasks.showCompleted"

    /** How long a just-ticked task stays in place. */
    const val LINGER_MS = 3_000L
}
