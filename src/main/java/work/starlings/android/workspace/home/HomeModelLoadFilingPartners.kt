package work.starlings.android.workspace.home

import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/**
 * Partner organizations for the filing options, read with an empty query.
 *
 * This list is optional: a failed read degrades to an empty list instead of
 * failing the caller.
 */
internal suspend fun HomeModel.loadFilingPartners(): List<CrmSubjectWire> =
    runCatching {
        // Any exception from the call gives an empty list, so callers cannot tell a failed read
        // from no partners.
        client.call(
            WorkRoutes.subjects(CrmSubjectKind.ORGANIZATION, "", null),
        ).subjects
    }.getOrDefault(emptyList())
