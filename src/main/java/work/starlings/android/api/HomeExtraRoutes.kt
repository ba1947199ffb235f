package work.starlings.android.api

import java.time.LocalDate
import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmIssueResponse
import work.starlings.contracts.QuickNoteCreate
import work.starlings.contracts.QuickNoteDeleteResponse
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteUpdate
import work.starlings.contracts.SetupResponse
import work.starlings.contracts.SetupSettingUpdate
import work.starlings.contracts.SetupSkipUpdate

/**
 * Routes used by the Home surface: the setup checklist, `public/events`, Quick Note and
 * issue filing.
 */
object HomeExtraRoutes {
    /**
     * This sends on under admin/setup, while skipSetupStep uses setup/skip.
     * Both decode the whole setup state as SetupResponse.
     */
    fun setSetupChecklist(on: Boolean): Route<SetupResponse> = Route(
        method = "PUT",
        segments = listOf("admin", "setup"),
        body = json(SetupSettingUpdate.serializer(), SetupSettingUpdate(on = on)),
        answer = Answer.Wire(SetupResponse.serializer()),
        failure = "Couldn’t turn the checklist off",
    )

    /**
     * skipped is always true, so nothing in this object can un-skip a step. The step string is
     * sent as step unchecked.
     */
    fun skipSetupStep(step: String): Route<SetupResponse> = Route(
        method = "PUT",
        segments = listOf("setup", "skip"),
        body = json(SetupSkipUpdate.serializer(), SetupSkipUpdate(step = step, skipped = true)),
        answer = Answer.Wire(SetupResponse.serializer()),
        failure = "Couldn’t skip that step",
    )

    /** How many days past today [publicEvents] asks for. */
    const val EVENTS_HORIZON_DAYS = 120L

    /**
     * startDate is today and endDate is today plus EVENTS_HORIZON_DAYS, so 120 days ahead.
     * plusDays rolls over month and year ends. The 10 s timeout bounds how long Home waits for
     * this call.
     */
    fun publicEvents(today: LocalDate): Route<PublicEventsResponse> = Route(
        method = "GET",
        segments = listOf("public", "events"),
        query = listOf(
            "startDate" to RouteDates.day(today),
            "endDate" to RouteDates.day(today.plusDays(EVENTS_HORIZON_DAYS)),
        ),
        answer = Answer.Wire(PublicEventsResponse.serializer()),
        failure = "Couldn’t load events",
        timeoutSeconds = 10.0,
    )

    /**
     * source is always HOME, and the body is sent untrimmed. Every Quick Note write here lists
     * QUICK_NOTE_WRITE in invalidates.
     */
    fun createQuickNote(body: String): Route<QuickNoteResponse> = Route(
        method = "POST",
        segments = listOf("quick-notes"),
        body = json(
            QuickNoteCreate.serializer(),
            QuickNoteCreate(body = body, source = QuickNoteSource.HOME),
        ),
        answer = Answer.Wire(QuickNoteResponse.serializer()),
        failure = "Couldn’t save the note",
        invalidates = listOf(SnapshotWrite.QUICK_NOTE_WRITE),
    )

    /**
     * Unlike resolveComment, a delete decodes a response body (QuickNoteDeleteResponse) instead of
     * using Answer.None.
     */
    fun deleteQuickNote(id: String): Route<QuickNoteDeleteResponse> = Route(
        method = "DELETE",
        segments = listOf("quick-notes", id),
        answer = Answer.Wire(QuickNoteDeleteResponse.serializer()),
        failure = "Couldn’t delete the note",
        invalidates = listOf(SnapshotWrite.QUICK_NOTE_WRITE),
    )

    /** Replace a note's body. */
    fun updateQuickNote(id: String, body: String): Route<QuickNoteResponse> = Route(
        method = "PATCH",
        segments = listOf("quick-notes", id),
        body = json(QuickNoteUpdate.serializer(), QuickNoteUpdate(body = body)),
        answer = Answer.Wire(QuickNoteResponse.serializer()),
        failure = "Couldn’t save Quick Note",
        invalidates = listOf(SnapshotWrite.QUICK_NOTE_WRITE),
    )

    /** File a note elsewhere as described by [promote]. */
    fun promoteQuickNote(id: String, promote: QuickNotePromote): Route<QuickNoteResponse> = Route(
        method = "POST",
        segments = listOf("quick-notes", id, "promote"),
        body = json(QuickNotePromote.serializer(), promote),
        answer = Answer.Wire(QuickNoteResponse.serializer()),
        failure = "Couldn’t file Quick Note",
        invalidates = listOf(SnapshotWrite.QUICK_NOTE_WRITE),
    )

    /** File a reported issue. */
    fun createIssue(create: CrmIssueCreate): Route<CrmIssueResponse> = Route(
        method = "POST",
        segments = listOf("crm", "issue"),
        body = json(CrmIssueCreate.serializer(), create),
        answer = Answer.Wire(CrmIssueResponse.serializer()),
        failure = "Couldn’t file that issue",
        invalidates = listOf(SnapshotWrite.ISSUE_WRITE),
    )
}
