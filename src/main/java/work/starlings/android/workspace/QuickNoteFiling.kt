package work.starlings.android.workspace

import work.starlings.android.Search
import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmResponsiblePartyValue
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskCreate
import work.starlings.contracts.CrmTaskStatusValue
import work.starlings.contracts.Patch
import work.starlings.contracts.QuickNotePromotionKind

/** Rules of the quick-note filing sheet: which promotion kinds it offers,
 * which subjects a kind can be filed onto, and whether filing may go ahead. */
object QuickNoteFiling {

    const val DOC_FOLDER: String = "/work"

    /** The promotion kinds offered without documents. `RETAINED_NOTE` is
     * never offered. */
    val kinds: List<QuickNotePromotionKind> =
        listOf(QuickNotePromotionKind.TASK, QuickNotePromotionKind.ISSUE, QuickNotePromotionKind.MESSAGE)

    /** Every kind the sheet can offer, documents included. */
    val withDocs: List<QuickNotePromotionKind> = kinds + QuickNotePromotionKind.DOC

    /** Whether the kind needs a subject before it can be filed. */
    fun needsSubject(kind: QuickNotePromotionKind): Boolean =
        kind == QuickNotePromotionKind.TASK || kind == QuickNotePromotionKind.ISSUE

    /** Whether the kind uses the title field. A message is body-only. */
    fun needsTitle(kind: QuickNotePromotionKind): Boolean =
        kind != QuickNotePromotionKind.MESSAGE

    /** Key for the pickers: kind and id together, because ids are unique
     * within a CRM kind but not across kinds. */
    fun key(subject: CrmSubjectWire): String = "${subject.kind}:${subject.id}"

    /** The key the starred set is looked up by. */
    fun stateKey(subject: CrmSubjectWire): String = "${subject.kind}:${subject.id}"

    /** Distinct subjects, starred first, then by title case-insensitively. */
    fun sorted(
        subjects: List<CrmSubjectWire>,
        starred: Set<String>,
    ): List<CrmSubjectWire> = subjects
        .distinctBy { key(it) }
        .sortedWith(
            compareBy<CrmSubjectWire> { stateKey(it) !in starred }
                .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
        )

    /** The subjects offered for one kind and query. Issues only file onto
     * projects; a non-blank query filters by title and subtitle through the
     * shared `Search` matching. */
    fun offered(
        subjects: List<CrmSubjectWire>,
        kind: QuickNotePromotionKind,
        query: String = "",
    ): List<CrmSubjectWire> =
        subjects
            .filter { kind != QuickNotePromotionKind.ISSUE || it.kind == CrmSubjectKind.PROJECT }
            .filter { query.isBlank() || Search.matches(query, it.title, it.subtitle ?: "") }

    /** Whether the kind can be filed yet. Nothing files while busy, and
     * `RETAINED_NOTE` never does. */
    fun canFile(
        kind: QuickNotePromotionKind,
        subjectKey: String,
        threadId: String,
        title: String,
        busy: Boolean,
    ): Boolean {
        if (busy) return false
        val text = title.trim()
        return when (kind) {
            QuickNotePromotionKind.TASK,
            QuickNotePromotionKind.ISSUE -> subjectKey.isNotEmpty() && text.isNotEmpty()

            QuickNotePromotionKind.DOC -> text.isNotEmpty()

            QuickNotePromotionKind.MESSAGE -> threadId.isNotEmpty()

            QuickNotePromotionKind.RETAINED_NOTE -> false
        }
    }

    /** Build the contract payload for a filed task: the trimmed title names
     * the task, the body is omitted when it equals that title, and the
     * subject's id lands on the project, lead or organization field that
     * matches its kind. */
    fun task(body: String, title: String, subject: CrmSubjectWire): CrmTaskCreate = CrmTaskCreate(
        title = title.trim(),
        notes = if (body == title.trim()) Patch.Omit else Patch.Value(body),
        status = CrmTaskStatusValue.PENDING,
        responsibleParty = CrmResponsiblePartyValue.TEAM,
        projectId = if (subject.kind == CrmSubjectKind.PROJECT) Patch.Value(subject.id) else Patch.Omit,
        leadId = if (subject.kind == CrmSubjectKind.LEAD) Patch.Value(subject.id) else Patch.Omit,
        organizationId = if (subject.kind == CrmSubjectKind.ORGANIZATION) Patch.Value(subject.id) else Patch.Omit,
    )

    /** Build the contract payload for a filed issue under the project, with
     * the trimmed title and the body as it is. */
    fun issue(body: String, title: String, project: CrmSubjectWire): CrmIssueCreate =
        CrmIssueCreate(projectId = project.id, title = title.trim(), body = body)

    /** The first non-empty line of the body, trimmed; the body itself when
     * it has none. */
    fun firstLine(body: String): String = (body.split('\n').firstOrNull { it.isNotEmpty() } ?: body)
        .trim(' ', '\r')
}
