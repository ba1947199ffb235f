/*
 * Builds request descriptions for decision asks, attention questions, inbox dismissals, CRM
 * subjects, contacts and organizations, meeting follow-ups, quick notes, goals, issues and linked
 * repositories, without sending anything itself. Each function returns a Route holding the HTTP
 * method, path segments, optional query pairs, an optional JSON body, how to decode the answer (a
 * serializer, or Answer.None for Unit routes), and a user-facing error message. Routes that change
 * data may also list SnapshotWrite tags, and two list routes set a snapshot key. The object keeps
 * no state, so the functions can be called in any order.
 */
package work.starlings.android.api

import java.net.URLEncoder

import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInput
import work.starlings.contracts.AttentionResolveResponse
import work.starlings.contracts.CoreMergeRequest
import work.starlings.contracts.CoreMergeResponse
import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactDeleteResponse
import work.starlings.contracts.CrmContactOptionsResponse
import work.starlings.contracts.CrmContactResponse
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmContactsResponse
import work.starlings.contracts.CrmGithubLoginResponse
import work.starlings.contracts.CrmGithubLoginUpdate
import work.starlings.contracts.CrmGithubReposQuery
import work.starlings.contracts.CrmGithubReposResponse
import work.starlings.contracts.CrmGoalsQuery
import work.starlings.contracts.CrmGoalsResponse
import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmIssueDetailResponse
import work.starlings.contracts.CrmIssueFacetsResponse
import work.starlings.contracts.CrmIssueQuery
import work.starlings.contracts.CrmIssueRefQuery
import work.starlings.contracts.CrmIssueResponse
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssuesResponse
import work.starlings.contracts.CrmLeadWin
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmOrganizationCreate
import work.starlings.contracts.CrmOrganizationResponse
import work.starlings.contracts.CrmOrganizationsResponse
import work.starlings.contracts.CrmProjectQuery
import work.starlings.contracts.CrmProjectRepoCreate
import work.starlings.contracts.CrmProjectRepoResponse
import work.starlings.contracts.CrmRepoQuery
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectsQuery
import work.starlings.contracts.CrmSubjectsResponse
import work.starlings.contracts.DecisionAskAnswerRequest
import work.starlings.contracts.DecisionAskResponse
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.IssueImageResponse
import work.starlings.contracts.MeetingFollowUpApprove
import work.starlings.contracts.MeetingFollowUpApproveResponse
import work.starlings.contracts.Patch
import work.starlings.contracts.QuickNoteCreate
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNoteSource

/** Routes for review/inbox, intake, CRM, goals, and issues. */
object WorkExtraRoutes {
    /**
     * The note is trimmed, and a blank result becomes null and is sent as Patch.Omit; any other
     * text becomes Patch.Value. For example, "  " gives Omit and " ok " gives Value("ok"). The
     * answer string is passed through untrimmed, and this route lists no SnapshotWrite tags.
     */
    fun answerDecision(id: String, answer: String, note: String?): Route<DecisionAskResponse> =
        Route("POST", listOf("decision-asks", id, "answer"), body = json(DecisionAskAnswerRequest.serializer(), DecisionAskAnswerRequest(answer, note?.trim()?.ifEmpty { null }.let { if (it == null) Patch.Omit else Patch.Value(it) })), answer = Answer.Wire(DecisionAskResponse.serializer()), error = "Couldn’t answer that decision")

    /**
     * A plain GET with no query or body; the id is one path segment, giving attention/<id>.
     */
    fun attentionRequest(id: String): Route<AttentionRequest> =
        Route("GET", listOf("attention", id), answer = Answer.Wire(AttentionRequest.serializer()), error = "Couldn’t load this question.")

    /**
     * Sends the caller's AttentionResolveInput unchanged and tags the write as ATTENTION_RESOLVE.
     */
    fun resolveAttention(id: String, command: AttentionResolveInput): Route<AttentionResolveResponse> =
        Route("POST", listOf("attention", id, "resolve"), body = json(AttentionResolveInput.serializer(), command), answer = Answer.Wire(AttentionResolveResponse.serializer()), error = "Couldn’t submit this answer.", writes = listOf(SnapshotWrite.ATTENTION_RESOLVE))

    /**
     * One path serves both directions: dismissed true sends POST and false sends DELETE to the
     * same crm/inbox/<key>/dismiss path. The error text is chosen by the same flag, so an undo
     * failure reads "Couldn’t undo that".
     */
    fun setInboxItemDismissed(key: String, dismissed: Boolean): Route<Unit> =
        Route(if (dismissed) "POST" else "DELETE", listOf("crm", "inbox", key, "dismiss"), answer = Answer.None, error = if (dismissed) "Couldn’t dismiss that" else "Couldn’t undo that")

    /**
     * Mirrors setInboxItemDismissed but under crm/sales-inbox. It sets no SnapshotWrite tags and
     * decodes no response body.
     */
    fun setSalesInboxDismissed(id: String, dismissed: Boolean): Route<Unit> =
        Route(if (dismissed) "POST" else "DELETE", listOf("crm", "sales-inbox", id, "dismiss"), answer = Answer.None, error = if (dismissed) "Couldn’t dismiss that" else "Couldn’t undo that")

    /**
     * The response type is the subject detail, not a list entry, and the write is tagged
     * SUBJECT_WRITE.
     */
    fun createSubject(create: CrmSubjectCreate): Route<CrmSubjectDetailResponse> =
        Route("POST", listOf("crm", "subjects"), body = json(CrmSubjectCreate.serializer(), create), answer = Answer.Wire(CrmSubjectDetailResponse.serializer()), error = "Couldn’t create CRM subject", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * A null login is passed straight into CrmGithubLoginUpdate, with no trimming or blank check.
     * The PATCH goes to crm/mine.
     */
    fun setGithubLogin(login: String?): Route<CrmGithubLoginResponse> =
        Route("PATCH", listOf("crm", "mine"), body = json(CrmGithubLoginUpdate.serializer(), CrmGithubLoginUpdate(login)), answer = Answer.Wire(CrmGithubLoginResponse.serializer()), error = "Couldn’t save that username", writes = listOf(SnapshotWrite.GITHUB_LOGIN_SET))

    /**
     * Winning a lead is tagged as both a subject write and a task update, since the same call
     * touches both.
     */
    fun winLead(id: String, win: CrmLeadWin): Route<CrmLeadWinResponse> =
        Route("POST", listOf("crm", "subjects", "lead", id, "win"), body = json(CrmLeadWin.serializer(), win), answer = Answer.Wire(CrmLeadWinResponse.serializer()), error = "Couldn’t win the lead", writes = listOf(SnapshotWrite.SUBJECT_WRITE, SnapshotWrite.TASK_UPDATE))

    /**
     * Only the query's own items go on the request; tag is used only in the snapshot key. The key
     * takes query.kind.value, the search text with null turned into "", and the tag, so a null q
     * and an empty q share one key.
     */
    fun organizationList(query: CrmSubjectsQuery, tag: String?): Route<CrmSubjectsResponse> =
        Route("GET", listOf("crm", "subjects"), query.queryItems(), answer = Answer.Wire(CrmSubjectsResponse.serializer()), error = "Couldn’t load CRM subjects", key = SnapshotKey.subjects(query.kind.value, query.q.orEmpty(), tag))

    /**
     * The search text is sent as the q parameter exactly as given, without the trimming that the
     * contact and repository searches apply.
     */
    fun organizations(query: String): Route<CrmOrganizationsResponse> =
        Route("GET", listOf("crm", "organizations"), listOf("q" to query), answer = Answer.Wire(CrmOrganizationsResponse.serializer()), error = "Couldn’t search organizations")

    /**
     * The name is trimmed and then cut to its first 200 characters. For example, a 250-character
     * name with surrounding spaces is sent as its first 200 non-leading characters. An empty name
     * is still sent.
     */
    fun createOrganization(name: String): Route<CrmOrganizationResponse> =
        Route("POST", listOf("crm", "organizations"), body = json(CrmOrganizationCreate.serializer(), CrmOrganizationCreate(name.trim().take(200))), answer = Answer.Wire(CrmOrganizationResponse.serializer()), error = "Couldn’t create CRM subject", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * The path is built from the follow-up item's meeting room slug and meeting id. The body
     * carries the item's revision and its draft subject and body, together with the caller's
     * accept and decline lists.
     */
    fun approveFollowUp(item: InboxFollowUpItem, accept: List<String>, decline: List<String>): Route<MeetingFollowUpApproveResponse> =
        Route("POST", listOf("rooms", item.meeting.roomSlug, "meetings", item.meeting.id, "follow-up"), body = json(MeetingFollowUpApprove.serializer(), MeetingFollowUpApprove(item.revision, item.draft.subject, item.draft.body, accept, decline)), answer = Answer.Wire(MeetingFollowUpApproveResponse.serializer()), error = "Couldn’t approve that follow-up", writes = listOf(SnapshotWrite.TASK_UPDATE))

    /**
     * This DELETE uses the same follow-up path as approveFollowUp but sends no body and lists no
     * SnapshotWrite tags.
     */
    fun dismissFollowUp(item: InboxFollowUpItem): Route<Unit> =
        Route("DELETE", listOf("rooms", item.meeting.roomSlug, "meetings", item.meeting.id, "follow-up"), answer = Answer.None, error = "Couldn’t dismiss that follow-up")

    /**
     * The id and capturedAt values are supplied by the caller and sent as id and
     * captured_at. The source is always WORK.
     */
    fun createQuickNote(body: String, id: String, capturedAt: Long): Route<QuickNoteResponse> =
        Route("POST", listOf("quick-notes"), body = json(QuickNoteCreate.serializer(), QuickNoteCreate(body = body, source = QuickNoteSource.WORK, id = id, capturedAt = capturedAt)), answer = Answer.Wire(QuickNoteResponse.serializer()), error = "Couldn’t save Quick Note", writes = listOf(SnapshotWrite.QUICK_NOTE_WRITE))

    /**
     * Deleting a note shares the QUICK_NOTE_WRITE tag with creating and promoting one.
     */
    fun deleteQuickNote(id: String): Route<Unit> =
        Route("DELETE", listOf("quick-notes", id), answer = Answer.None, error = "Couldn’t delete Quick Note", writes = listOf(SnapshotWrite.QUICK_NOTE_WRITE))

    /**
     * The response is the updated note, decoded with the same serializer that createQuickNote
     * uses.
     */
    fun promoteQuickNote(id: String, promote: QuickNotePromote): Route<QuickNoteResponse> =
        Route("POST", listOf("quick-notes", id, "promote"), body = json(QuickNotePromote.serializer(), promote), answer = Answer.Wire(QuickNoteResponse.serializer()), error = "Couldn’t file Quick Note", writes = listOf(SnapshotWrite.QUICK_NOTE_WRITE))

    /**
     * A false includeClosed is mapped to null rather than false, so the query object only ever
     * holds true or null for that field.
     */
    fun goals(projectId: String, includeClosed: Boolean): Route<CrmGoalsResponse> =
        Route("GET", listOf("crm", "goals"), CrmGoalsQuery(projectId, if (includeClosed) true else null).queryItems(), answer = Answer.Wire(CrmGoalsResponse.serializer()), error = "Couldn’t load goals")

    /**
     * The text is trimmed, and a blank string becomes null. The request then goes through the
     * CrmContactsQuery overload with includeUncorroborated set to true.
     */
    fun contactList(query: String): Route<CrmContactsResponse> =
        contactList(CrmContactsQuery(query.trim().ifEmpty { null }, includeUncorroborated = true))

    /**
     * Every contact-list request ends here; the query object alone decides the query pairs on the
     * request.
     */
    fun contactList(query: CrmContactsQuery): Route<CrmContactsResponse> =
        Route("GET", listOf("crm", "contacts"), query.queryItems(), answer = Answer.Wire(CrmContactsResponse.serializer()), error = "Couldn’t load contacts")

    /**
     * Hits the same crm/contacts endpoint as contactList, but caps results with limit = 50 and
     * leaves includeUncorroborated at the query type's default.
     */
    fun contactSearch(query: String): Route<CrmContactsResponse> =
        Route("GET", listOf("crm", "contacts"), CrmContactsQuery(query.trim().ifEmpty { null }, limit = 50).queryItems(), answer = Answer.Wire(CrmContactsResponse.serializer()), error = "Couldn’t load contacts")

    fun contact(id: String): Route<CrmContactResponse> =
        Route("GET", listOf("crm", "contacts", id), answer = Answer.Wire(CrmContactResponse.serializer()), error = "Couldn’t load that contact")

    fun updateContact(id: String, update: CrmContactUpdate): Route<CrmContactResponse> =
        Route("PATCH", listOf("crm", "contacts", id), body = json(CrmContactUpdate.serializer(), update), answer = Answer.Wire(CrmContactResponse.serializer()), error = "Couldn’t save that contact", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    fun createContact(create: CrmContactCreate): Route<CrmContactResponse> =
        Route("POST", listOf("crm", "contacts"), body = json(CrmContactCreate.serializer(), create), answer = Answer.Wire(CrmContactResponse.serializer()), error = "Couldn’t add that contact", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * Unlike the other DELETE routes here, this one decodes a response body
     * (CrmContactDeleteResponse) instead of using Answer.None.
     */
    fun deleteContact(id: String): Route<CrmContactDeleteResponse> =
        Route("DELETE", listOf("crm", "contacts", id), answer = Answer.Wire(CrmContactDeleteResponse.serializer()), error = "Couldn’t delete that contact", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    /**
     * The ids list is sent unchanged in a CoreMergeRequest to core/merge/contacts. It is not
     * deduplicated or checked for length.
     */
    fun mergeContacts(ids: List<String>): Route<CoreMergeResponse> =
        Route("POST", listOf("core", "merge", "contacts"), body = json(CoreMergeRequest.serializer(), CoreMergeRequest(ids)), answer = Answer.Wire(CoreMergeResponse.serializer()), error = "Couldn’t merge those contacts", writes = listOf(SnapshotWrite.SUBJECT_WRITE))

    fun contactOptions(): Route<CrmContactOptionsResponse> =
        Route("GET", listOf("crm", "contact-options"), answer = Answer.Wire(CrmContactOptionsResponse.serializer()), error = "Couldn’t load contact options")

    /**
     * No body is attached to this route. It is marked binaryRequest = true and allows a 120-second
     * timeout, longer than the defaults the other routes use.
     */
    fun uploadIssueImage(): Route<IssueImageResponse> =
        Route("PUT", listOf("issue-images"), answer = Answer.Wire(IssueImageResponse.serializer()), error = "Couldn’t attach that image", timeoutS = 120.0, binaryRequest = true)

    /**
     * The issue is identified by owner, repo and number as query pairs on crm/issue rather than as
     * path segments.
     */
    fun issue(owner: String, repo: String, number: Long): Route<CrmIssueDetailResponse> =
        Route("GET", listOf("crm", "issue"), CrmIssueRefQuery(owner, repo, number).queryItems(), answer = Answer.Wire(CrmIssueDetailResponse.serializer()), error = "Couldn’t load that issue")

    /**
     * The PATCH goes to the same crm/issue path as the GET and returns the full issue detail,
     * tagged ISSUE_WRITE.
     */
    fun updateIssue(update: CrmIssueUpdate): Route<CrmIssueDetailResponse> =
        Route("PATCH", listOf("crm", "issue"), body = json(CrmIssueUpdate.serializer(), update), answer = Answer.Wire(CrmIssueDetailResponse.serializer()), error = "Couldn’t update that issue", writes = listOf(SnapshotWrite.ISSUE_WRITE))

    fun createIssue(create: CrmIssueCreate): Route<CrmIssueResponse> =
        Route("POST", listOf("crm", "issue"), body = json(CrmIssueCreate.serializer(), create), answer = Answer.Wire(CrmIssueResponse.serializer()), error = "Couldn’t file that issue", writes = listOf(SnapshotWrite.ISSUE_WRITE))

    fun issues(query: CrmIssueQuery): Route<CrmIssuesResponse> {
        // The items are computed once so the request and the snapshot key come from the same list
        // in the same order.
        val items = query.queryItems()
        // The key joins each pair as name=value with "&", encoding only the values with URLEncoder
        // in UTF-8. For example, [("state","open"), ("q","a b")] gives
        // "crm/issues?state=open&q=a+b". The names are not encoded.
        return Route("GET", listOf("crm", "issues"), items, answer = Answer.Wire(CrmIssuesResponse.serializer()), error = "Couldn’t load issues", key = "crm/issues?" + items.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") })
    }

    /**
     * Builds an owner/repo query for crm/issue-facets; the error text speaks of reading the
     * repository.
     */
    fun issueFacets(owner: String, repo: String): Route<CrmIssueFacetsResponse> =
        Route("GET", listOf("crm", "issue-facets"), CrmRepoQuery(owner, repo).queryItems(), answer = Answer.Wire(CrmIssueFacetsResponse.serializer()), error = "Couldn’t read that repository")

    fun projectRepos(projectId: String): Route<CrmGithubReposResponse> =
        Route("GET", listOf("crm", "project-repos"), CrmProjectQuery(projectId).queryItems(), answer = Answer.Wire(CrmGithubReposResponse.serializer()), error = "Couldn’t load project repositories")

    /**
     * Trims the search text and turns a blank one into null before building the query, as
     * contactList does.
     */
    fun githubRepos(query: String): Route<CrmGithubReposResponse> =
        Route("GET", listOf("crm", "github-repos"), CrmGithubReposQuery(query.trim().ifEmpty { null }).queryItems(), answer = Answer.Wire(CrmGithubReposResponse.serializer()), error = "Couldn’t search GitHub repositories")

    /**
     * Linking a repository lists no SnapshotWrite tags, unlike the other create routes here.
     */
    fun addProjectRepo(create: CrmProjectRepoCreate): Route<CrmProjectRepoResponse> =
        Route("POST", listOf("crm", "project-repos"), body = json(CrmProjectRepoCreate.serializer(), create), answer = Answer.Wire(CrmProjectRepoResponse.serializer()), error = "Couldn’t link that repository")
}
