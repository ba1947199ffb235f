package work.starlings.android.workspace.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind

/**
 * Writes to the work data through the client: filing issues, changing an
 * issue's state, and creating and updating subjects.
 */
class WorkStore(
    private val scope: CoroutineScope,
) {

    /** Files the task as an issue through the client, then refreshes the
     *  owner's own work in the background. */
    suspend fun fileOnGitHub(
        id: String,
        projectId: String,
        title: String,
        notes: String,
    ) {
        client.call(WorkExtraRoutes.createIssue(TaskWrites.promotion(projectId, id, title, notes)))
        // Launched only once the call returns; if it throws, no refresh starts. The caller does
        // not wait for the refresh.
        scope.launch { refreshMine() }
    }

    /** Writes the issue's state change through the client, then runs [after]. */
    fun setIssueState(issue: CrmIssueWire, change: IssueStateChange, projectId: String?, after: suspend () -> Unit = {}) = act {
        client.call(WorkExtraRoutes.updateIssue(IssueWrites.stateChange(change, issue, projectId)))
        // Runs only if the update call returns without throwing.
        after()
    }

    /** Creates a lead, reloads all work data in the background, and returns
     *  a reference to the new lead. */
    suspend fun createLead(create: CrmLeadCreate): SubjectRef {
        val body = client.call(WorkExtraRoutes.createSubject(create))
        scope.launch { loadAll(true) }
        // Built from the create response, so the reference never waits on the background reload.
        return SubjectRef(CrmSubjectKind.LEAD, body.subject.id, body.subject.title)
    }

    /**
     * Returns the subject from the create response while the reload may still be running.
     */
    suspend fun createSubject(create: CrmSubjectCreate): CrmSubjectDetailWire {
        val result = client.call(WorkExtraRoutes.createSubject(create)).subject
        scope.launch { loadAll(false) }
        return result
    }

    /** Edits a subject's brief, sending the lead or project update that
     *  matches its kind. */
    suspend fun updateSubject(kind: CrmSubjectKind, id: String, draft: SubjectForm.Draft): CrmSubjectDetailWire {
        // Every kind other than LEAD is sent as a project update, so a new kind lands here too.
        val result = if (kind == CrmSubjectKind.LEAD) {
            client.call(SubjectRoutes.updateLead(id, SubjectForm.leadUpdate(draft))).subject
        } else {
            client.call(SubjectRoutes.updateProject(id, SubjectForm.projectUpdate(draft))).subject
        }
        scope.launch { loadAll(false) }
        return result
    }

    companion object
}
