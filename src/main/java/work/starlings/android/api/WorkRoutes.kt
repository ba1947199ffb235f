/*
 * Declares the client's CRM and workspace endpoints as `Route` values. Each value pairs an HTTP
 * method and path segments with optional query items or a JSON body, a serializer that decodes the
 * answer, and a user-facing failure message. Fixed reads are `val`s, built once. Routes that need
 * arguments are functions that build a new `Route` on each call. Some reads also carry a
 * `snapshotKey`, and each write carries a `snapshotWrites` tag, so whatever runs a `Route` gets
 * both the request and that bookkeeping from one value.
 */
package work.starlings.android.api

import java.time.LocalDate

import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.CrmBoardResponse
import work.starlings.contracts.CrmMyWorkQuery
import work.starlings.contracts.CrmMyWorkResponse
import work.starlings.contracts.CrmRecentlyClosedWorkResponse
import work.starlings.contracts.CrmSubjectCountsQuery
import work.starlings.contracts.CrmSubjectCountsQueryKind
import work.starlings.contracts.CrmSubjectCountsResponse
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectsQuery
import work.starlings.contracts.CrmSubjectsResponse
import work.starlings.contracts.CrmTaskCreate
import work.starlings.contracts.CrmTaskDeleteResponse
import work.starlings.contracts.CrmTaskResponse
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.CrmTasksQuery
import work.starlings.contracts.CrmTasksResponse
import work.starlings.contracts.CrmTeamResponse
import work.starlings.contracts.CrmUnownedWorkResponse
import work.starlings.contracts.FavoritesResponseWire
import work.starlings.contracts.InboxQuery
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.QuickNotesResponse
import work.starlings.contracts.SearchQuery
import work.starlings.contracts.SearchResponseWire
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.SubjectStateUpdate
import work.starlings.contracts.SubjectStateUpdateResponseWire
import work.starlings.contracts.WorkPreferencesUpdate

/**
 * As an `object`, its `val` routes are created once, on first access, and shared by every caller;
 * the functions below return a new `Route` each time.
 */
object WorkRoutes {
    /**
     * Its `snapshotKey` literal repeats the path segments joined by "/", as do the keys of the
     * other fixed reads here.
     */
    val mine = Route(
        method = "GET",
        path = listOf("crm", "mine"),
        answering = Answer.Wire(CrmMyWorkResponse.serializer()),
        failureMessage = "Couldn’t load your work",
        snapshotKey = "crm/mine",
    )
    /**
     * Unlike `mine`, this read has no `snapshotKey`, and neither do `recentlyClosed` and `team`.
     */
    val unowned = Route(
        method = "GET",
        path = listOf("crm", "unowned"),
        answering = Answer.Wire(CrmUnownedWorkResponse.serializer()),
        failureMessage = "Couldn’t load unowned work",
    )
    /**
     * The path segment is hyphenated as "recently-closed", and the failure message calls this work
     * "finished".
     */
    val recentlyClosed = Route(
        method = "GET",
        path = listOf("crm", "recently-closed"),
        answering = Answer.Wire(CrmRecentlyClosedWorkResponse.serializer()),
        failureMessage = "Couldn’t load recently finished work",
    )
    /**
     * A plain GET with no query items, body or snapshot key.
     */
    val team = Route(
        method = "GET",
        path = listOf("crm", "team"),
        answering = Answer.Wire(CrmTeamResponse.serializer()),
        failureMessage = "Couldn’t load the team",
    )
    /** The inbox, requested with every include flag of [InboxQuery] switched on. */
    val inbox = Route(
        method = "GET",
        path = listOf("crm", "inbox"),
        query = InboxQuery(true, true, true, true).queryItems(),
        answering = Answer.Wire(InboxResponse.serializer()),
        failureMessage = "Couldn’t load your inbox",
        snapshotKey = "crm/inbox",
    )
    /**
     * The only fixed read whose path is not under the "crm" segment; it is the single segment
     * "quick-notes".
     */
    val quickNotes = Route(
        method = "GET",
        path = listOf("quick-notes"),
        answering = Answer.Wire(QuickNotesResponse.serializer()),
        failureMessage = "Couldn’t load Quick Notes",
        snapshotKey = "quick-notes",
    )
    // — Workspace state —
    val subjectState = Route(
        method = "GET",
        path = listOf("crm", "subject-state"),
        answering = Answer.Wire(SubjectStateResponseWire.serializer()),
        failureMessage = "Couldn’t read your subjects",
        snapshotKey = "crm/subject-state",
    )
    /**
     * Decodes with the same `SearchResponseWire` serializer as `search`, not the favorites answer
     * type used by `favorites`.
     */
    val starred = Route(
        method = "GET",
        path = listOf("crm", "starred"),
        answering = Answer.Wire(SearchResponseWire.serializer()),
        failureMessage = "Couldn’t load favorites.",
        snapshotKey = "crm/starred",
    )

    /**
     * Separate from `starred` in both its path and its answer type, `FavoritesResponseWire`.
     */
    val favorites = Route(
        method = "GET",
        path = listOf("crm", "favorites"),
        answering = Answer.Wire(FavoritesResponseWire.serializer()),
        failureMessage = "Couldn’t load favorites",
        snapshotKey = "crm/favorites",
    )

    /**
     * The answer is decoded straight into `CommercialSummary`, with no wrapping response type.
     */
    val commercialSummary = Route(
        method = "GET",
        path = listOf("crm", "commercial-summary"),
        answering = Answer.Wire(CommercialSummary.serializer()),
        failureMessage = "Couldn’t load commercial history",
        snapshotKey = "crm/commercial-summary",
    )

    // — Search —
    fun search(query: String, timeZone: String): Route<SearchResponseWire> = Route(
        method = "GET",
        path = listOf("search"),
        query = SearchQuery(q = query, tz = timeZone).queryItems(),
        answering = Answer.Wire(SearchResponseWire.serializer()),
        failureMessage = "Couldn’t search",
    )

    // — Pipeline —
    /** The work of one assignee, picked by their email. */
    fun work(assigneeEmail: String): Route<CrmMyWorkResponse> = Route(
        method = "GET",
        path = listOf("crm", "work"),
        query = CrmMyWorkQuery(assigneeEmail).queryItems(),
        answering = Answer.Wire(CrmMyWorkResponse.serializer()),
        failureMessage = "Couldn’t load their work",
    )
    /**
     * The query is built inline rather than through a query contract: a null `projectId` gives an
     * empty list, so no parameter is sent, and "p1" gives the single pair ("project_id", "p1").
     */
    internal fun board(projectId: String?): Route<CrmBoardResponse> = Route(
        method = "GET",
        path = listOf("crm", "board"),
        query = listOfNotNull(projectId?.let { "project_id" to it }),
        answering = Answer.Wire(CrmBoardResponse.serializer()),
        failureMessage = "Couldn’t load the board",
    )
    /**
     * Every filter defaults to null and is passed to `CrmTasksQuery` in declaration order. The
     * snapshot key takes only four values: with `eventId` null and `meetingId` "m1", "m1" fills
     * the event slot; if both are set, `eventId` wins and `meetingId` has no effect on the key.
     */
    fun tasks(
        projectId: String? = null,
        leadId: String? = null,
        eventId: String? = null,
        organizationId: String? = null,
        meetingId: String? = null,
    ): Route<CrmTasksResponse> = Route(
        method = "GET",
        path = listOf("crm", "tasks"),
        query = CrmTasksQuery(projectId, leadId, eventId, organizationId, meetingId).queryItems(),
        answering = Answer.Wire(CrmTasksResponse.serializer()),
        failureMessage = "Couldn’t load tasks",
        // A meeting stands in for the event when no event id is given.
        snapshotKey = SnapshotKey.tasks(projectId, leadId, eventId ?: meetingId, organizationId),
    )
    /**
     * The id is appended as its own path segment, so this GET shares its path with `updateTask`
     * and `deleteTask` and differs from them only in method.
     */
    fun task(id: String): Route<CrmTaskResponse> = Route(
        method = "GET",
        path = listOf("crm", "tasks", id),
        answering = Answer.Wire(CrmTaskResponse.serializer()),
        failureMessage = "Couldn’t load that task",
    )
    /**
     * Posts to "crm/tasks", the same path that `tasks` reads with GET. The body is the
     * `CrmTaskCreate` encoded by `json` with its serializer.
     */
    fun createTask(create: CrmTaskCreate): Route<CrmTaskResponse> = Route(
        method = "POST",
        path = listOf("crm", "tasks"),
        body = json(CrmTaskCreate.serializer(), create),
        answering = Answer.Wire(CrmTaskResponse.serializer()),
        failureMessage = "Couldn’t create that task",
        snapshotWrites = listOf(SnapshotWrite.TASK_CREATE),
    )
    /**
     * A PATCH on the task's own path that sends only what `CrmTaskUpdate` holds, tagged
     * `TASK_UPDATE`.
     */
    fun updateTask(id: String, update: CrmTaskUpdate): Route<CrmTaskResponse> = Route(
        method = "PATCH",
        path = listOf("crm", "tasks", id),
        body = json(CrmTaskUpdate.serializer(), update),
        answering = Answer.Wire(CrmTaskResponse.serializer()),
        failureMessage = "Couldn’t update that task",
        snapshotWrites = listOf(SnapshotWrite.TASK_UPDATE),
    )
    /**
     * A delete is tagged `TASK_UPDATE`, the same tag as an update, because no delete-specific
     * write tag is used. Its answer decodes as `CrmTaskDeleteResponse`.
     */
    fun deleteTask(id: String): Route<CrmTaskDeleteResponse> = Route(
        method = "DELETE",
        path = listOf("crm", "tasks", id),
        answering = Answer.Wire(CrmTaskDeleteResponse.serializer()),
        failureMessage = "Couldn’t delete that task.",
        snapshotWrites = listOf(SnapshotWrite.TASK_UPDATE),
    )

    /**
     * Subjects of one kind, filtered by the trimmed query and status.
     * `today` is only sent for events.
     */
    fun subjects(
        kind: CrmSubjectKind,
        query: String,
        status: String?,
        today: LocalDate = LocalDate.now(),
    ): Route<CrmSubjectsResponse> {
        // Trimming comes first so that a query of only whitespace becomes empty and is dropped by
        // `takeIf` below: "  acme " is sent as "acme", and "   " sends no q at all.
        val q = query.trim()
        // A null status becomes "" through `orEmpty`, so the `takeIf` below treats a null status
        // and a blank one the same way and leaves status out.
        val s = status?.trim().orEmpty()
        // The request uses the trimmed `q` and `s`, but the snapshot key receives the raw `query`
        // and `status`. Two calls that send the same request can therefore pass different values
        // to `SnapshotKey.subjects`. The `today` default is `LocalDate.now()` in the system
        // default zone, evaluated at each call.
        return Route(
            method = "GET",
            path = listOf("crm", "subjects"),
            // Organizations are never filtered by status.
            query = CrmSubjectsQuery(
                kind = kind,
                q = q.takeIf { it.isNotEmpty() },
                status = s.takeIf { kind != CrmSubjectKind.ORGANIZATION && it.isNotEmpty() },
                today = if (kind == CrmSubjectKind.EVENT) RouteDates.day(today) else null,
            ).queryItems(),
            answering = Answer.Wire(CrmSubjectsResponse.serializer()),
            failureMessage = "Couldn’t load CRM subjects",
            snapshotKey = SnapshotKey.subjects(kind.value, query, status),
        )
    }

    /**
     * Unlike `subjects`, the query is not trimmed here. Only an exactly empty string is omitted,
     * so "  " is sent as q and also reaches the snapshot key.
     */
    fun subjectCounts(kind: CrmSubjectCountsQueryKind, query: String): Route<CrmSubjectCountsResponse> = Route(
        method = "GET",
        path = listOf("crm", "subject-counts"),
        query = CrmSubjectCountsQuery(
            kind = kind,
            q = query.takeIf { it.isNotEmpty() },
        ).queryItems(),
        answering = Answer.Wire(CrmSubjectCountsResponse.serializer()),
        failureMessage = "Couldn’t count CRM subjects",
        snapshotKey = SnapshotKey.subjectCounts(kind.value, query),
    )

    /** One subject's detail; only a snapshotted read gets a snapshot key. */
    fun subjectDetail(
        kind: CrmSubjectKind,
        id: String,
        snapshotted: Boolean = false,
    ): Route<CrmSubjectDetailResponse> = Route(
        method = "GET",
        path = listOf("crm", "subjects", kind.value, id),
        answering = Answer.Wire(CrmSubjectDetailResponse.serializer()),
        failureMessage = "Couldn’t load CRM subject",
        snapshotKey = if (snapshotted) SnapshotKey.subjectDetail(kind.value, id) else null,
    )

    /**
     * A PUT on one subject's path under "crm/subject-state". By contrast, `setWorkPreferences`
     * PATCHes the bare "crm/subject-state" path that the `subjectState` read uses.
     */
    fun setSubjectState(
        kind: CrmSubjectKind,
        id: String,
        update: SubjectStateUpdate,
    ): Route<SubjectStateUpdateResponseWire> = Route(
        method = "PUT",
        path = listOf("crm", "subject-state", kind.value, id),
        body = json(SubjectStateUpdate.serializer(), update),
        answering = Answer.Wire(SubjectStateUpdateResponseWire.serializer()),
        failureMessage = "Couldn’t change that",
        snapshotWrites = listOf(SnapshotWrite.SUBJECT_STATE_SET),
    )
    /** The caller's `operation` doubles as the failure message. */
    fun setWorkPreferences(update: WorkPreferencesUpdate, operation: String): Route<SubjectStateResponseWire> = Route(
        method = "PATCH",
        path = listOf("crm", "subject-state"),
        body = json(WorkPreferencesUpdate.serializer(), update),
        answering = Answer.Wire(SubjectStateResponseWire.serializer()),
        failureMessage = operation,
        snapshotWrites = listOf(SnapshotWrite.WORK_PREFERENCES_SET),
    )
}
