package work.starlings.android.workspace.home

import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * CRM projects for the filing options, read with an empty query. Failures
 * propagate to the caller.
 */
internal suspend fun HomeModel.loadFilingProjects(): List<CrmSubjectWire> =
    client.call(
        WorkRoutes.subjects(CrmSubjectKind.PROJECT, "", null),
    ).subjects
