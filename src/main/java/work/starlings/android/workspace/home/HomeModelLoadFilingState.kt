package work.starlings.android.workspace.home

import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.SubjectStateResponseWire

/**
 * Subject state for the filing options; null when the read fails.
 */
internal suspend fun HomeModel.loadFilingState(): SubjectStateResponseWire? =
    runCatching {
        // Any exception from the call is swallowed; callers must handle null.
        client.call(WorkRoutes.subjectState)
    }.getOrNull()
