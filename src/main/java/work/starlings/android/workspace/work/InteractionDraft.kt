/*
 * Holds the editable state of a CRM interaction form, either blank for logging a new interaction
 * or seeded from an existing record, and turns it into create or update payloads. The factories
 * new and editing build a draft. Edits such as named return a new copy instead of changing the
 * draft. canSave gates submission. create sends every set field, while update compares against a
 * draft rebuilt from original and sends only the differences.
 */
package work.starlings.android.workspace.work

import java.net.URI

import work.starlings.android.ThreadMarkdown
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmInteractionCreate
import work.starlings.contracts.CrmInteractionCreateType
import work.starlings.contracts.CrmInteractionType
import work.starlings.contracts.CrmInteractionUpdate
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Patch

data class InteractionDraft(
    val original: CrmInteraction?,
    val type: CrmInteractionType,
    val title: String,
    val occurredAt: Long,
    val summary: String,
    val url: String,
    val organization: Relation?,
    val lead: Relation?,
    val project: Relation?,
    val contacts: List<Relation>,
) {
    val isNew: Boolean get() = original == null

    /** Loggable types, plus the original's type when it isn't one of them. */
    val typeOptions: List<CrmInteractionType>
        get() {
            // Keeps a record's current type selectable. Editing a record whose type is outside
            // LOGGABLE appends that type after CALL, MEETING and NOTE.
            val current = original?.type
            val base = LOGGABLE
            return if (current != null && current !in base) base + current else base
        }

    /**
     * editingNamed gives a relation its id as title when no name is known. These pairs let a
     * caller look up names and pass them back through named. Contacts are not checked.
     */
    val unnamedLinks: List<Pair<CrmSubjectKind, String>>
        get() = listOf(
            CrmSubjectKind.ORGANIZATION to organization,
            CrmSubjectKind.LEAD to lead,
            CrmSubjectKind.PROJECT to project,
        ).mapNotNull { (kind, relation) ->
            relation?.takeIf { it.title == it.id }?.let { kind to it.id }
        }

    /**
     * Replaces the relation only while its id still matches, so a name that arrives after the user
     * picked a different link is dropped. Other kinds leave the draft unchanged.
     */
    fun named(kind: CrmSubjectKind, id: String, name: String): InteractionDraft {
        val relation = Relation(id, name)
        return when (kind) {
            CrmSubjectKind.ORGANIZATION -> if (organization?.id == id) copy(organization = relation) else this
            CrmSubjectKind.LEAD -> if (lead?.id == id) copy(lead = relation) else this
            CrmSubjectKind.PROJECT -> if (project?.id == id) copy(project = relation) else this
            else -> this
        }
    }

    /** Empty is allowed (clear on edit); a non-empty link must be http(s). */
    val hasValidLink: Boolean
        get() {
            // A blank or whitespace-only url is valid. Otherwise the trimmed value is checked.
            val value = url.nonEmpty() ?: return true
            val lower = value.lowercase()
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
            return runCatching { URI(value) }.getOrNull()?.host?.isNotEmpty() == true
        }

    /**
     * Contacts alone do not satisfy the link rule; at least one of organization, lead or project
     * is needed.
     */
    val canSave: Boolean
        get() = title.trim().isNotEmpty() &&
            (organization != null || lead != null || project != null) &&
            hasValidLink

    /**
     * A blank summary or url and unset relations become Patch.Omit rather than empty strings.
     */
    val create: CrmInteractionCreate
        get() = CrmInteractionCreate(
            type = CrmInteractionCreateType(type.value),
            title = title.trim(),
            occurredAt = iso(occurredAt),
            summaryMarkdown = summary.nonEmpty().optionalString,
            url = url.nonEmpty().optionalString,
            organizationId = organization?.id.optionalString,
            leadId = lead?.id.optionalString,
            projectId = project?.id.optionalString,
            contactIds = contacts.map { it.id },
        )

    /**
     * Sends only fields that differ from the record baseline.
     */
    val update: CrmInteractionUpdate
        get() {
            // The baseline is built through editing without a subject, so its relations are titled
            // by id. Only ids are compared below, so names never count as changes. With no
            // original, changed is always true and every field is sent.
            val base = original?.let { editing(it) }
            fun <T> changed(value: T, old: T?) = base == null || value != old
            val summaryText = summary.nonEmpty()
            val urlText = url.nonEmpty()
            // The type, title, occurredAt and contactIds fields use null for "unchanged". The
            // clearable fields pass the current value, null when blank or unset, to Patch.of.
            // Contact ids are compared in order, so reordering counts as a change.
            return CrmInteractionUpdate(
                type = if (changed(type, base?.type)) type else null,
                title = if (changed(title.trim(), base?.title?.trim())) title.trim() else null,
                occurredAt = if (changed(occurredAt, base?.occurredAt)) iso(occurredAt) else null,
                summaryMarkdown =
                    if (changed(summaryText, base?.summary?.nonEmpty())) Patch.of(summaryText) else Patch.Omit,
                url =
                    if (changed(urlText, base?.url?.nonEmpty())) Patch.of(urlText) else Patch.Omit,
                organizationId =
                    if (changed(organization?.id, base?.organization?.id)) Patch.of(organization?.id) else Patch.Omit,
                leadId =
                    if (changed(lead?.id, base?.lead?.id)) Patch.of(lead?.id) else Patch.Omit,
                projectId =
                    if (changed(project?.id, base?.project?.id)) Patch.of(project?.id) else Patch.Omit,
                contactIds =
                    if (changed(contacts.map { it.id }, base?.contacts?.map { it.id })) contacts.map { it.id } else null,
            )
        }

    companion object {
        /**
         * Types offered when logging.
         */
        val LOGGABLE = listOf(CrmInteractionType.CALL, CrmInteractionType.MEETING, CrmInteractionType.NOTE)

        // Instants carry milliseconds, in UTC.
        private val ISO = java.time.format.DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX")
            .withZone(java.time.ZoneOffset.UTC)

        /**
         * For example, 0 formats as 1970-01-01T00:00:00.000Z.
         */
        fun iso(ms: Long): String = ISO.format(java.time.Instant.ofEpochMilli(ms))

        /**
         * Trims, and maps blank to null, so "  " becomes null.
         */
        private fun String.nonEmpty(): String? = trim().ifEmpty { null }

        /** Omit unset fields. */
        private val String?.optionalString: Patch<String>
            get() = if (this != null) Patch.Value(this) else Patch.Omit

        /**
         * Starts as a CALL at now, with empty text fields and no contacts.
         */
        fun new(
            subject: SubjectRef,
            organization: Relation?,
            now: Long = System.currentTimeMillis(),
        ): InteractionDraft = InteractionDraft(
            original = null,
            type = CrmInteractionType.CALL,
            title = "",
            occurredAt = now,
            summary = "",
            url = "",
            organization =
                if (subject.kind == CrmSubjectKind.ORGANIZATION) {
                    Relation(subject.id, subject.title)
                } else if (subject.kind == CrmSubjectKind.PROJECT ||
                    subject.kind == CrmSubjectKind.LEAD
                ) {
                    organization
                } else {
                    null
                },
            lead = subject.takeIf { it.kind == CrmSubjectKind.LEAD }
                ?.let { Relation(it.id, it.title) },
            project = subject.takeIf { it.kind == CrmSubjectKind.PROJECT }
                ?.let { Relation(it.id, it.title) },
            contacts = emptyList(),
        )

        fun editing(
            interaction: CrmInteraction,
            subject: SubjectRef? = null,
            organization: Relation? = null,
        ): InteractionDraft = InteractionDraft(
            original = interaction,
            type = interaction.type,
            title = ThreadMarkdown.plainText(interaction.title).trim(),
            occurredAt = HistoryTimeline.date(interaction) ?: System.currentTimeMillis(),
            summary = interaction.summaryMarkdown.orEmpty(),
            url = interaction.url.orEmpty(),
            organization = editingNamed(subject, organization, interaction.organizationId),
            lead = editingNamed(subject, organization, interaction.leadId),
            project = editingNamed(subject, organization, interaction.projectId),
            contacts = interaction.contacts.map {
                // A contact is labelled by its trimmed name, else its email, else its id.
                Relation(
                    it.id,
                    it.name?.trim()?.ifEmpty { null } ?: it.email ?: it.id,
                )
            },
        )

        private fun editingNamed(
            subject: SubjectRef?,
            subjectOrganization: Relation?,
            id: String?,
        ): Relation? = when {
            // The subject is checked first, then the subject's organization. Otherwise the id
            // doubles as the title, which marks the relation for unnamedLinks. An empty or null id
            // gives no relation.
            id.isNullOrEmpty() -> null
            subject != null && subject.id == id -> Relation(id, subject.title)
            subjectOrganization?.id == id -> subjectOrganization
            else -> Relation(id, id)
        }
    }
}
