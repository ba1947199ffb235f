package work.starlings.android.workspace.work

import java.time.LocalDate

import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmLeadUpdate
import work.starlings.contracts.CrmProjectCreate
import work.starlings.contracts.CrmProjectUpdate
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Patch

/**
 * The create/edit rules for a lead or project: field rules, validation and
 * the create and update bodies built from a form's values.
 */
object SubjectForm {

    /** One field rule. `id` is the field id that problems and labels are keyed by. */
    data class Spec(val id: String, val required: Boolean, val maxLength: Int?, val label: String = "")

    /** Lead field rules. */
    val lead = Fields(
        title = Spec("title", required = true, maxLength = 100, label = "Name"),
        organization = Spec("organization", required = true, maxLength = null, label = "Organization"),
        text = Spec("notes", required = false, maxLength = 10000, label = "Notes"),
        startDate = Spec("startDate", required = true, maxLength = 30, label = "Start date"),
    )

    /** Project field rules. */
    val project = Fields(
        title = Spec("title", required = true, maxLength = 200, label = "Name"),
        organization = Spec("organization", required = false, maxLength = null, label = "Organization"),
        text = Spec("description", required = false, maxLength = 2000, label = "Description"),
        startDate = Spec("startDate", required = false, maxLength = 30, label = "Start date"),
    )

    /** The project's optional end-date rule. */
    val projectEndDate = Spec("endDate", required = false, maxLength = 30, label = "End date")

    /** The fields one kind works with. */
    data class Fields(
        val title: Spec,
        val organization: Spec,
        val text: Spec,
        val startDate: Spec,
    )

    /**
     * Every kind other than LEAD gets the project rules, so any added kind is validated as a
     * project.
     */
    fun fields(kind: CrmSubjectKind): Fields = when (kind) {
        CrmSubjectKind.LEAD -> lead
        else -> project
    }

    /** One rule the field values break, addressed by field id. */
    sealed interface Problem {
        /**
         * The field value is a Spec id, such as "notes" for lead text or "description" for project
         * text, not the parameter name passed to problem.
         */
        val field: String

        data class Required(override val field: String) : Problem
        /**
         * max is the rule's maxLength, e.g. 100 for a lead title or 200 for a project title.
         */
        data class TooLong(override val field: String, val max: Int) : Problem
    }

    /**
     * The first rule the values break, or null.
     *
     * A required field left blank is reported before any length limit; both
     * checks go through title, organization, text in that order.
     *
     * @param lacking field ids exempt from the required rule.
     */
    fun problem(
        kind: CrmSubjectKind,
        title: String,
        organizationId: String?,
        text: String,
        lacking: Set<String> = emptySet(),
    ): Problem? {
        val fields = fields(kind)
        // A null organizationId becomes "" so a missing required organization reads as blank.
        // Start and end dates are not checked here even though the lead start date is marked
        // required.
        val values = listOf(
            fields.title to title,
            fields.organization to organizationId.orEmpty(),
            fields.text to text,
        )
        // All required checks run before any length check, so a blank organization is reported
        // even when the title is also too long. Whitespace-only text counts as blank, and ids in
        // lacking skip only this check, not the length limit.
        values.firstOrNull { (spec, value) ->
            spec.required && spec.id !in lacking && value.trim().isEmpty()
        }?.let { return Problem.Required(it.first.id) }
        // Length is counted after trimming, matching the trimmed bodies, so "  abc  " counts as 3.
        // Organization has no maxLength and never yields TooLong. The predicate already required
        // maxLength to be non-null, which is what the `!!` relies on.
        values.firstOrNull { (spec, value) ->
            spec.maxLength != null && value.trim().length > spec.maxLength
        }?.let { return Problem.TooLong(it.first.id, it.first.maxLength!!) }
        // Null also when every checked field is valid.
        return null
    }

    /** A field's form label, or the id itself when no rule of the kind has it. */
    fun label(kind: CrmSubjectKind, id: String): String {
        val fields = fields(kind)
        // projectEndDate is not in this list, so label(kind, "endDate") returns "endDate" rather
        // than "End date".
        return listOf(fields.title, fields.organization, fields.text, fields.startDate)
            .firstOrNull { it.id == id }?.label ?: id
    }

    /**
     * The typed values of a create or edit form.
     *
     * @param pipelineId enters the body only when non-blank.
     */
    data class Draft(
        val kind: CrmSubjectKind,
        val title: String,
        val status: String,
        val startDate: LocalDate?,
        val endDate: LocalDate? = null,
        val description: String = "",
        val url: String = "",
        val notes: String = "",
        val organizationId: String? = null,
        val contactIds: List<String> = emptyList(),
        val characteristics: Map<String, Boolean> = emptyMap(),
        val pipelineId: String? = null,
    )

    /**
     * The create body from the draft: text is trimmed and blank text becomes
     * an omitted field. A lead without a start date starts today.
     */
    fun create(draft: Draft): CrmSubjectCreate = when (draft.kind) {
        /**
         * A lead create always carries a start date. A missing one becomes LocalDate.now(), the
         * current day in the system default time zone.
         */
        CrmSubjectKind.LEAD -> CrmLeadCreate(
            title = omitBlank(draft.title),
            organizationId = omitBlank(draft.organizationId),
            contactId = omitBlank(draft.contactIds.firstOrNull()),
            status = draft.status,
            pipelineId = omitBlank(draft.pipelineId),
            startDate = (draft.startDate ?: LocalDate.now()).toString(),
            notes = omitBlank(draft.notes),
            characteristics = Patch.Value(draft.characteristics),
        )
        else -> CrmProjectCreate(
            title = draft.title.trim(),
            description = omitBlank(draft.description),
            url = url(draft.url)?.let { Patch.Value(it) } ?: Patch.Omit,
            organizationId = omitBlank(draft.organizationId),
            contactIds = draft.contactIds.ifEmpty { null },
            startDate = omitBlank(draft.startDate?.toString()),
            endDate = omitBlank(draft.endDate?.toString()),
            status = draft.status,
            pipelineId = omitBlank(draft.pipelineId),
        )
    }

    /**
     * The lead PATCH body: trimmed text patches, cleared optionals as explicit
     * nulls, and characteristics always the whole map.
     */
    fun leadUpdate(draft: Draft): CrmLeadUpdate = CrmLeadUpdate(
        title = omitBlank(draft.title),
        organizationId = nullBlank(draft.organizationId),
        contactId = nullBlank(draft.contactIds.firstOrNull()),
        status = draft.status,
        pipelineId = omitBlank(draft.pipelineId),
        startDate = draft.startDate?.toString(),
        notes = nullBlank(draft.notes),
        characteristics = Patch.Value(draft.characteristics),
    )

    /**
     * The project PATCH body: trimmed text patches, explicit nulls for cleared
     * optionals, and characteristics only when there are any.
     */
    fun projectUpdate(draft: Draft): CrmProjectUpdate = CrmProjectUpdate(
        title = clean(draft.title),
        description = nullBlank(draft.description),
        url = url(draft.url)?.let { Patch.Value(it) } ?: Patch.Null,
        organizationId = nullBlank(draft.organizationId),
        contactIds = draft.contactIds,
        startDate = nullBlank(draft.startDate?.toString()),
        endDate = nullBlank(draft.endDate?.toString()),
        status = draft.status,
        pipelineId = omitBlank(draft.pipelineId),
        characteristics = draft.characteristics.ifEmpty { null }?.let { Patch.Value(it) } ?: Patch.Omit,
    )

    /** A rename body: the trimmed title and nothing else, so sibling fields are omitted. */
    fun renameLead(title: String): CrmLeadUpdate =
        CrmLeadUpdate(title = Patch.Value(title.trim()))

    /**
     * Here the title is a plain trimmed string rather than a Patch. Blank input is sent as an
     * empty title because nothing here checks for blank.
     */
    fun renameProject(title: String): CrmProjectUpdate =
        CrmProjectUpdate(title = title.trim())

    /** A wire date's calendar day, or null when absent or unparsable. */
    fun day(wire: String?): LocalDate? =
        wire?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /** Trimmed text, or null when blank. */
    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /** Trimmed text or an omitted field. */
    private fun omitBlank(value: String?): Patch<String> =
        clean(value)?.let { Patch.Value(it) } ?: Patch.Omit

    /** Trimmed text or an explicit null. */
    private fun nullBlank(value: String?): Patch<String> =
        clean(value)?.let { Patch.Value(it) } ?: Patch.Null

    /** The normalized URL of non-blank text, or null. */
    private fun url(value: String?): String? =
        clean(value)?.let { OrganizationDraft.normalizedUrl(it) }
}
