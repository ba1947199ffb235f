package work.starlings.android.workspace.work

import java.time.LocalDate
import work.starlings.contracts.CrmLeadUpdate
import work.starlings.contracts.CrmProjectUpdate
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Patch

/**
 * The editable fields of a subject; the EDIT mode seeds it from the parsed detail and compares
 * the form against the saved draft so save sends only the fields that actually changed.
 * Absent text is `""` and an absent pipeline, date or characteristics map `null`; an emptied
 * text on PATCH is turned into an explicit clear as `Patch.Null`, while an untouched field is
 * an omitted `Patch.Omit`.
 */
internal data class SubjectFieldsDraft(
    val title: String = "",
    val status: String = "",
    val pipelineId: String? = null,
    val description: String = "",
    val url: String = "",
    val evid: String = "",
    val isInternal: Boolean = false,
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val durationDays: Int? = null,
    val notes: String = "",
    val characteristics: Map<String, Boolean>? = null,
    val specs: String = "",
    val technical: String = "",
    val research: String = "",
    val design: String = "",
    val contract: String = "",
    val analytics: String = "",
    val authentication: String = "",
) {
    /** A lead needs a start date, a project a non-blank title; other kinds cannot be saved. */
    fun canSave(kind: CrmSubjectKind): Boolean = when (kind) {
        // A lead may be saved with a blank title.
        CrmSubjectKind.LEAD -> startDate != null
        // A title of only spaces counts as empty and blocks saving.
        CrmSubjectKind.PROJECT -> title.trim().isNotEmpty()
        else -> false
    }

    /**
     * One PATCH of the changed fields for [kind]; null when the form equals the saved draft or
     * the kind is neither a lead nor a project. An emptied text sends `Patch.Null` (a clear),
     * an untouched field is omitted, and the title is only sent when changed and non-blank.
     */
    fun update(saved: SubjectFieldsDraft, kind: CrmSubjectKind): Update? {
        // Data-class equality covers every field, including fields the kind never sends. A change
        // only in such a field still returns an Update whose fields are all omitted.
        if (this == saved) return null
        // The change test uses the raw texts, but the trimmed text is what gets sent. A title
        // changed only in surrounding spaces still sends the same trimmed value. A title left
        // blank is never sent, so a title can't be cleared.
        val title = title.trim().takeIf { this.title != saved.title && it.isNotEmpty() }
        val status = status.takeIf { it != saved.status }
        val pipelineId = if (pipelineId != saved.pipelineId) Patch.of(pipelineId) else Patch.Omit
        val characteristics = if (characteristics != saved.characteristics) {
            Patch.of(characteristics)
        } else {
            Patch.Omit
        }
        return when (kind) {
            // A lead wraps its title in a Patch but sends status and start date as plain
            // nullables, where null means unchanged. A lead's start date can't be cleared, which
            // fits canSave requiring one.
            CrmSubjectKind.LEAD -> Update.Lead(
                CrmLeadUpdate(
                    title = if (title != null) Patch.Value(title) else Patch.Omit,
                    status = status,
                    pipelineId = pipelineId,
                    startDate = if (startDate != saved.startDate) startDate?.toString() else null,
                    notes = textPatch(notes, saved.notes),
                    characteristics = characteristics,
                ),
            )
            CrmSubjectKind.PROJECT -> Update.Project(
                CrmProjectUpdate(
                    title = title,
                    description = textPatch(description, saved.description),
                    url = textPatch(url, saved.url),
                    specs = textPatch(specs, saved.specs),
                    technical = textPatch(technical, saved.technical),
                    research = textPatch(research, saved.research),
                    design = textPatch(design, saved.design),
                    contract = textPatch(contract, saved.contract),
                    analytics = textPatch(analytics, saved.analytics),
                    authentication = textPatch(authentication, saved.authentication),
                    evid = textPatch(evid, saved.evid),
                    startDate = dayPatch(startDate, saved.startDate),
                    endDate = dayPatch(endDate, saved.endDate),
                    status = status,
                    pipelineId = pipelineId,
                    isInternal = isInternal.takeIf { it != saved.isInternal },
                    characteristics = characteristics,
                ),
            )
            else -> null
        }
    }

    /** A changed PATCH keyed by the subject kind. */
    sealed interface Update {
        data class Lead(val update: CrmLeadUpdate) : Update
        data class Project(val update: CrmProjectUpdate) : Update
    }

    companion object {
        /** An edited text trims to its value, clears when emptied, omits when untouched. */
        private fun textPatch(value: String, saved: String): Patch<String> {
            // The change test runs before trimming. Saved text with stray spaces that the user
            // trims is still sent, as its trimmed value.
            if (value == saved) return Patch.Omit
            val trimmed = value.trim()
            return if (trimmed.isEmpty()) Patch.Null else Patch.Value(trimmed)
        }

        /** A date is sent only when changed and may clear: omitted when untouched. */
        private fun dayPatch(value: LocalDate?, saved: LocalDate?): Patch<String> =
            if (value == saved) Patch.Omit else Patch.of(value?.toString())

        /** The `YYYY-MM-DD` prefix of a datetime/date wire value; short or malformed is null. */
        private fun day(wire: String?): LocalDate? {
            val trimmed = wire?.trim().orEmpty()
            // Anything under ten characters can't hold a full date. A datetime such as
            // YYYY-MM-DDThh:mm:ss is cut to its first ten characters.
            if (trimmed.length < 10) return null
            // A prefix that isn't a valid date, such as month 13, reads as no date instead of
            // throwing.
            return runCatching { LocalDate.parse(trimmed.take(10)) }.getOrNull()
        }

        /** Seeds the draft from the parsed detail (EDIT mode), absent fields reading empty. */
        fun of(detail: CrmSubjectDetailWire): SubjectFieldsDraft = SubjectFieldsDraft(
            title = detail.title,
            status = detail.status,
            pipelineId = detail.pipelineId,
            description = detail.description.orEmpty(),
            url = detail.url.orEmpty(),
            evid = detail.evid.orEmpty(),
            isInternal = detail.isInternal == true,
            startDate = day(detail.startDate),
            endDate = day(detail.endDate),
            notes = detail.notes.orEmpty(),
            characteristics = detail.characteristics,
            specs = detail.specs.orEmpty(),
            technical = detail.technical.orEmpty(),
            research = detail.research.orEmpty(),
            design = detail.design.orEmpty(),
            contract = detail.contract.orEmpty(),
            analytics = detail.analytics.orEmpty(),
            authentication = detail.authentication.orEmpty(),
        )
    }
}
