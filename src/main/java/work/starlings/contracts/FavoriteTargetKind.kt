/*
 * Wraps a plain string as a typed target kind, with no check on its contents, so values outside
 * the predefined set are accepted. Being a serializable value class, it is encoded as the bare
 * string, such as "crm.lead". The companion holds twelve predefined kinds named "domain.entity"
 * and lists them in `known`.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Target kind for an entity reference. */
@Serializable
@JvmInline
public value class FavoriteTargetKind(public val value: String) {
    /**
     * Returns the raw string, so templates and logs show "crm.lead" rather than the generated
     * wrapper form.
     */
    override fun toString(): String = value

    /**
     * Equality compares the wrapped string, so FavoriteTargetKind("crm.lead") == CRM_LEAD. A new
     * constant must also be added to `known` by hand, and `known` must stay below the constants it
     * lists, since initializers run top to bottom.
     */
    public companion object {
        /** crm: lead. */
        public val CRM_LEAD: FavoriteTargetKind = FavoriteTargetKind("crm.lead")
        /** crm: project. */
        public val CRM_PROJECT: FavoriteTargetKind = FavoriteTargetKind("crm.project")
        /** crm: partner. */
        public val CRM_PARTNER: FavoriteTargetKind = FavoriteTargetKind("crm.partner")
        /** cms: event. */
        public val CMS_EVENT: FavoriteTargetKind = FavoriteTargetKind("cms.event")
        /** core: record. */
        public val CORE_RECORD: FavoriteTargetKind = FavoriteTargetKind("core.record")
        /** crm: task. */
        public val CRM_TASK: FavoriteTargetKind = FavoriteTargetKind("crm.task")
        /** github: issue. */
        public val GITHUB_ISSUE: FavoriteTargetKind = FavoriteTargetKind("github.issue")
        /** docs: document. */
        public val DOCS_DOCUMENT: FavoriteTargetKind = FavoriteTargetKind("docs.document")
        /** docs: folder. */
        public val DOCS_FOLDER: FavoriteTargetKind = FavoriteTargetKind("docs.folder")
        /** meet: person. */
        public val MEET_PERSON: FavoriteTargetKind = FavoriteTargetKind("meet.person")
        /** meet: agent. */
        public val MEET_AGENT: FavoriteTargetKind = FavoriteTargetKind("meet.agent")
        /** meet: thread. */
        public val MEET_THREAD: FavoriteTargetKind = FavoriteTargetKind("meet.thread")

        /** All target kinds, in declaration order. */
        public val known: List<FavoriteTargetKind> = listOf(
            CRM_LEAD, CRM_PROJECT, CRM_PARTNER,
            CMS_EVENT, CORE_RECORD, CRM_TASK, GITHUB_ISSUE, DOCS_DOCUMENT, DOCS_FOLDER,
            MEET_PERSON, MEET_AGENT, MEET_THREAD,
        )
    }
}
