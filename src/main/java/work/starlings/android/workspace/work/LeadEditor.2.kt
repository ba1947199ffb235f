/*
 * Saves the subject editor's form: it skips the call while a save is already running, checks the
 * fields and shows a localized error if one fails, then builds a draft from the form state. It
 * then creates or updates the subject on the given scope and passes the result to onSaved. A
 * failure becomes either a plan refusal notice or a general error message.
 */
package work.starlings.android.workspace.work

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.contracts.CrmSubjectDetailWire

// Validates the subject form and, when it is valid, creates or updates the subject in the background.
private fun save(
    target: SubjectEditorTarget,
    organization: String,
    isContact: Boolean,
    prefill: LeadPrefill?,
    scope: kotlinx.coroutines.CoroutineScope,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    planMessage: androidx.compose.runtime.MutableState<String?>,
    includeOrganization: androidx.compose.runtime.MutableState<Boolean>,
    primaryText: androidx.compose.runtime.MutableState<String>,
    subjectRelations: androidx.compose.runtime.MutableState<List<Relation>>,
    contactPrimaryText: androidx.compose.runtime.MutableState<String>,
    otherPrimaryText: androidx.compose.runtime.MutableState<String>,
    resources: android.content.res.Resources,
    errorState: androidx.compose.runtime.MutableState<String?>,
    secondaryText: androidx.compose.runtime.MutableState<String>,
    includeDate: androidx.compose.runtime.MutableState<Boolean>,
    dateState: androidx.compose.runtime.MutableState<LocalDate?>,
    includeDate1: androidx.compose.runtime.MutableState<Boolean>,
    date1State: androidx.compose.runtime.MutableState<LocalDate?>,
    otherSecondaryText: androidx.compose.runtime.MutableState<String>,
    contactRelations: androidx.compose.runtime.MutableState<List<Relation>>,
    flagsState: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
    tagState: androidx.compose.runtime.MutableState<String>,
    store: WorkStore,
    onSaved: (CrmSubjectDetailWire) -> Unit,
    context: android.content.Context,
) {
    // A save that is in flight or a busy editor makes this call do nothing, so repeated taps
    // cannot start a second request.
    if (saving.value || busy.value) return
    planMessage.value = null
    // Only an existing subject with the organization toggle on is checked with the "organization"
    // kind; a new subject is checked with an empty set.
    val selectedKinds = if (target.subject != null && includeOrganization.value) setOf("organization") else emptySet()
    val problem = SubjectForm.problem(
        subjectName = organization,
        name = primaryText.value,
        relatedTo = subjectRelations.value.firstOrNull()?.id,
        parent = if (isContact) contactPrimaryText.value else otherPrimaryText.value,
        selectedKinds = selectedKinds,
    )
    if (problem != null) {
        // Both problem cases take their field label from SubjectForm.label for this organization,
        // and TooLong also passes its max.
        errorState.value = when (problem) {
            is SubjectForm.Problem.Required -> resources.getString(
                R.string.work_error_required,
                SubjectForm.label(organization, problem.field),
            )

            is SubjectForm.Problem.TooLong -> resources.getString(
                R.string.work_error_too_long,
                SubjectForm.label(organization, problem.field),
                problem.max,
            )
        }
        // A failed check returns before saving is set, so no request is started.
        return
    }
    // Contacts always send the first date but never date2, and keep company and web blank; other
    // subjects keep position blank and send each date only when its toggle is on.
    val draft = SubjectForm.Draft(
        subjectName = organization,
        name = primaryText.value,
        secondary = secondaryText.value,
        date = if (isContact || includeDate.value) dateState.value else null,
        date2 = if (!isContact && includeDate1.value) date1State.value else null,
        company = if (isContact) "" else otherPrimaryText.value,
        web = if (isContact) "" else otherSecondaryText.value,
        position = if (isContact) contactPrimaryText.value else "",
        relatedTo = subjectRelations.value.firstOrNull()?.id,
        linkedContacts = if (isContact) {
            // A contact links at most one contact: the first relation, otherwise the prefill
            // contactId, otherwise an empty list.
            listOfNotNull(contactRelations.value.firstOrNull()?.id ?: prefill?.contactId)
        } else {
            // A subject that is not a contact links every related contact id, in list order.
            contactRelations.value.map(Relation::id)
        },
        flags = flagsState.value,
        tag = tagState.value,
    )
    // The flag is set before the launch, so the guard at the top already blocks a second save
    // while this one is pending.
    saving.value = true
    scope.launch {
        try {
            val subject = target.subject
            val detail = if (subject == null) {
                store.createSubject(SubjectForm.create(draft))
            } else {
                store.updateSubject(organization, subject.id, draft)
            }
            onSaved(detail)
        } catch (cause: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled and is not shown as an
            // error.
            if (cause is CancellationException) throw cause
            val note = WorkspacePlanNotice.refusalText(
                context,
                store.kindNames,
                cause,
                WorkspacePlanNotice.isAdmin(store.subjectState),
            )
            // A non-null refusal note replaces any field error; otherwise the exception's work
            // message is shown.
            if (note != null) {
                errorState.value = null
                planMessage.value = note
            } else {
                errorState.value = cause.workMessage()
            }
        } finally {
            // The flag is cleared after success, failure or cancellation, so saving can be tried
            // again.
            saving.value = false
        }
    }
}
