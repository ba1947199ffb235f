package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.Pipeline

/**
 * The subject menu's applicability derivation: the one place that answers
 * "does this row, here, offer this?"
 *
 * "Here" is the surface's core availability plus the pipelines the row is
 * checked against: the open-lead test calls [SubjectPipelines.isOpen] with
 * those pipelines.
 */
object SubjectMenuFacts {

    /**
     * The open-lead predicate: a lead whose pipeline status is still open.
     */
    fun isOpenLead(
        subject: CrmSubjectWire,
        pipelines: List<Pipeline>,
    ): Boolean = subject.kind == CrmSubjectKind.LEAD &&
        SubjectPipelines.isOpen(
            pipelines,
            subject.kind,
            subject.pipelineId,
            subject.status,
        )

    /**
     * Every fact a menu derives its offered rows from, as one map keyed by
     * fact name.
     */
    fun of(
        subject: CrmSubjectWire,
        hasCore: Boolean = false,
        pipelines: List<Pipeline> = SubjectPipelines.defaults,
    ): Map<String, Boolean> = mapOf(
        "isPartner" to (subject.kind == CrmSubjectKind.ORGANIZATION),
        "isEvent" to (subject.kind == CrmSubjectKind.EVENT),
        "isProject" to (subject.kind == CrmSubjectKind.PROJECT),
        "isOpenLead" to isOpenLead(subject, pipelines),
        "hasRepo" to (subject.hasRepo == true),
        "hasCore" to hasCore,
    )

    /**
     * The context argument for a subject: organizations get
     * "organization", everything else "row".
     */
    fun context(subject: CrmSubjectWire): String = if (subject.kind == CrmSubjectKind.ORGANIZATION) {
        "organization"
    } else {
        "row"
    }
}
