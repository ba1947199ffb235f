package work.starlings.android.workspace.home

import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Sales leads for the filing options, read with an empty query. Failures
 * propagate to the caller.
 */
internal suspend fun HomeModel.loadFilingLeads(): List<CrmSubjectWire> =
    client.call(
        WorkRoutes.subjects(CrmSubjectKind.LEAD, "", null),
    ).subjects
