package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/**
 * Target of the subject editor: the subject kind, with an optional existing [subject] and an
 * optional lead [prefill].
 */
data class SubjectEditorTarget(
    val kind: CrmSubjectKind,
    val subject: SubjectRef? = null,
    val prefill: LeadPrefill? = null,
)
