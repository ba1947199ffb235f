/*
 * Wraps a plain string as the target kind used in a favorite-target query, with no check on its
 * contents. It is serialized as the bare string. FavoriteTargetQuery.queryItems sends its value as
 * the "kind" parameter, for example ("kind", "crm.lead"). The predefined values match those of
 * FavoriteTargetKind, but the two are separate types.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Target kind for a favorite-target query. */
@Serializable
@JvmInline
public value class FavoriteTargetQueryKind(public val value: String) {
    /**
     * Returns the raw string, so CRM_TASK prints as "crm.task".
     */
    override fun toString(): String = value

    /**
     * Equality compares the wrapped string. Converting from FavoriteTargetKind means rewrapping
     * its string, as in FavoriteTargetQueryKind(kind.value). A new constant must also be added to
     * `known` by hand, and `known` must stay below the constants, since initializers run top to
     * bottom.
     */
    public companion object {
        /** crm: lead. */
        public val CRM_LEAD: FavoriteTargetQueryKind = FavoriteTargetQueryKind("crm.lead")
        /** crm: project. */
        public val CRM_PROJECT: FavoriteTargetQueryKind = FavoriteTargetQueryKind("crm.project")
        /** crm: partner. */
        public val CRM_PARTNER: FavoriteTargetQueryKind = FavoriteTargetQueryKind("crm.partner")
        /** cms: event. */
        public val CMS_EVENT: FavoriteTargetQueryKind = FavoriteTargetQueryKind("cms.event")
        /** core: record. */
        public val CORE_RECORD: FavoriteTargetQueryKind = FavoriteTargetQueryKind("core.record")
        /** crm: task. */
        public val CRM_TASK: FavoriteTargetQueryKind = FavoriteTargetQueryKind("crm.task")
        /** github: issue. */
        public val GITHUB_ISSUE: FavoriteTargetQueryKind = FavoriteTargetQueryKind("github.issue")
        /** docs: document. */
        public val DOCS_DOCUMENT: FavoriteTargetQueryKind = FavoriteTargetQueryKind("docs.document")
        /** docs: folder. */
        public val DOCS_FOLDER: FavoriteTargetQueryKind = FavoriteTargetQueryKind("docs.folder")
        /** meet: person. */
        public val MEET_PERSON: FavoriteTargetQueryKind = FavoriteTargetQueryKind("meet.person")
        /** meet: agent. */
        public val MEET_AGENT: FavoriteTargetQueryKind = FavoriteTargetQueryKind("meet.agent")
        /** meet: thread. */
        public val MEET_THREAD: FavoriteTargetQueryKind = FavoriteTargetQueryKind("meet.thread")

        /** All target kinds, in declaration order. */
        public val known: List<FavoriteTargetQueryKind> = listOf(
            CRM_LEAD, CRM_PROJECT, CRM_PARTNER,
            CMS_EVENT, CORE_RECORD, CRM_TASK, GITHUB_ISSUE, DOCS_DOCUMENT, DOCS_FOLDER,
            MEET_PERSON, MEET_AGENT, MEET_THREAD,
        )
    }
}
