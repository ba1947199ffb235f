package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Kind, id and title of a CRM subject.
 */
data class SubjectRef(
    val kind: CrmSubjectKind,
    val id: String,
    val title: String,
    /** The project a subject was opened from; callers leave it null. */
    val projectID: String? = null,
) {
    /** Partner = organization kind. */
    val isPartner: Boolean get() = kind == CrmSubjectKind.ORGANIZATION
    val isProject: Boolean get() = kind == CrmSubjectKind.PROJECT

    companion object {
        /**
         * Keeps only kind, id and title from the wire subject.
         */
        fun of(subject: CrmSubjectWire) = SubjectRef(subject.kind, subject.id, subject.title)
    }
}
