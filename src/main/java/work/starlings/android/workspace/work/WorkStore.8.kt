package work.starlings.android.workspace.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmLeadWin
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.Patch

class WorkStore(
    private val scope: CoroutineScope,
) {
    companion object

    /** Rename a [kind]'s subject; returns the server's updated subject. */
    suspend fun renameSubject(kind: CrmSubjectKind, id: String, title: String): CrmSubjectDetailWire {
        val updated = when (kind) {
            // Only LEAD has its own route; every other kind goes through the project update.
            CrmSubjectKind.LEAD -> client.call(SubjectRoutes.updateLead(id, SubjectForm.renameLead(title)))
            else -> client.call(SubjectRoutes.updateProject(id, SubjectForm.renameProject(title)))
        }.subject
        // Awaited here, unlike in winLead, so the caller resumes only after the reload; if it
        // throws, the rename already made on the server is not returned.
        loadAll(reload = false)
        return updated
    }

    /** Win the lead [id] under the trimmed [title] with the chosen [taskIds]; reloads in the background. */
    suspend fun winLead(id: String, title: String, taskIds: List<String>): CrmLeadWinResponse {
        // The trimmed title is always sent as a value, so winning always patches the title.
        val result = client.call(WorkExtraRoutes.winLead(id, CrmLeadWin(Patch.Value(title.trim()), taskIds)))
        // Launched in scope instead of awaited, so the win result returns without waiting for the
        // reload, and a failing reload never reaches this caller.
        scope.launch { loadAll(reload = true) }
        return result
    }

    /** Tasks under the subject [id]. */
    suspend fun leadTasks(id: String): List<CrmTaskWire> =
        client.call(WorkRoutes.tasks(subject = id)).tasks

    /** Look up the contacts [ids] → `id → name`, falling back on the e-mail, then the id. */
    suspend fun contactsNamed(ids: List<String>): List<Pair<String, String>> =
        client.call(WorkExtraRoutes.contactList(CrmContactsQuery(ids = ids.joinToString(",")))).contacts
            .map { it.id to (it.name?.takeIf(String::isNotBlank) ?: it.email ?: it.id) }

    /** Organizations matching [query] → `id → name`. */
    suspend fun searchOrganizations(query: String): List<Pair<String, String>> =
        client.call(WorkExtraRoutes.organizations(query)).organizations.map { it.id to it.name }

    /** Create an organization by [name]; → its `id → name`. */
    suspend fun createOrganization(name: String): Pair<String, String> =
        client.call(WorkExtraRoutes.createOrganization(name)).organization.let { it.id to it.name }

    /** Subjects of [kind] matching [query] → `id → title`. */
    suspend fun searchSubjects(kind: CrmSubjectKind, query: String): List<Pair<String, String>> =
        client.call(WorkRoutes.subjects(kind, query, null)).subjects.map { it.id to it.title }

}
