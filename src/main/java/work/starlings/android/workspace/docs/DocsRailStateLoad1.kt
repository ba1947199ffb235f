package work.starlings.android.workspace.docs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import work.starlings.contracts.CrmSubjectKind

/** Loads the written documents and the project, lead and partner subjects, grouping the documents under each. */
internal suspend fun CoroutineScope.loadRailData(state: DocsRailState) {
    // Documents, projects and leads load concurrently; await rethrows, so a failure in any of them
    // fails the whole load.
    val written = async { state.data.allDocuments(DocsListRead.Written()) }
    val projects = async { state.data.subjects(CrmSubjectKind.PROJECT) }
    val leads = async { state.data.subjects(CrmSubjectKind.LEAD) }
    val documents = written.await()
    state.projects = projects.await()
    state.leads = leads.await()
    state.projectGroups = DocsRules.groups(documents, state.projects, CrmSubjectKind.PROJECT)
    state.leadGroups = DocsRules.groups(documents, state.leads, CrmSubjectKind.LEAD)
    // A failed partner read leaves the partner list empty instead of failing the whole load.
    state.partners = try {
        state.data.subjects(CrmSubjectKind.ORGANIZATION)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        emptyList()
    }
    state.partnerGroups = DocsRules.groups(documents, state.partners, CrmSubjectKind.ORGANIZATION)
}
