package work.starlings.android.api

/**
 * The server routes, named once.
 *
 * Every path the snapshot and its writes travel to is a literal here and
 * nowhere else.
 */
object SnapshotKey {

  // Owner identity and realm
  const val OWNER_ROOM = "owner/room"

  // Sessions
  const val THREADS = "threads"
  const val PEERS = "peers"

  // Tray and edit-later
  const val FAVORITES = "crm/favorites"
  const val STARRED = "crm/starred"
  const val QUICK_NOTES = "quick-notes"

  // Work
  const val INBOX = "crm/inbox"
  const val MINE = "crm/mine"
  const val TASKS = "crm/tasks"
  const val ISSUES = "crm/issues"
  const val INTERACTIONS = "crm/interactions"

  // CRM subjects and per-subject state
  const val SUBJECTS = "crm/subjects"
  const val SUBJECT_STATE = "crm/subject-state"

  // --- Calendar ---
  const val CALENDAR_UPCOMING = "calendar/upcoming"

  const val CALENDAR_INVITATIONS = "calendar/invitations"

  // Calendar write capability; written through SnapshotWrite.WORK_PREFERENCES_SET.
  const val CALENDAR_PREFERENCES = "calendar/preferences"

  const val COMMERCIAL_SUMMARY = "crm/commercial-summary"

  /**
   * Read through subjectCounts, which appends the query string.
   */
  const val SUBJECT_COUNTS = "crm/subject-counts"

  const val CALENDAR_PENDING = "calendar/pending"

  /**
   * The subjects a set of criteria selects; a null status is sent empty.
   */
  fun subjects(kind: String, query: String, status: String?): String =
    "$SUBJECTS?kind=$kind&q=$query&status=${status ?: ""}"

  /**
   * Counts take the same kind and query as subjects but no status; kind "lead" and query "north"
   * give "crm/subject-counts?kind=lead&q=north".
   */
  fun subjectCounts(kind: String, query: String): String =
    "$SUBJECT_COUNTS?kind=$kind&q=$query"

  /**
   * The tasks some subject carries. Every filter that is null is sent empty.
   */
  fun tasks(projectId: String?, leadId: String?, eventId: String? = null, organizationId: String? = null): String =
    "$TASKS?project_id=${projectId ?: ""}&lead_id=${leadId ?: ""}&event_id=${eventId ?: ""}&organization_id=${organizationId ?: ""}"

  /**
   * The conversation around a subject. Every filter that is null is sent empty.
   */
  fun interactions(
    projectId: String?,
    leadId: String?,
    organizationId: String? = null,
  ): String {
    // All three keys are always sent, a null filter as an empty value; only leadId "7" gives
    // "crm/interactions?project_id=&lead_id=7&organization_id=".
    return "$INTERACTIONS?project_id=${projectId ?: ""}&lead_id=${leadId ?: ""}&organization_id=${organizationId ?: ""}"
  }

  /**
   * One subject, addressed by its kind and id.
   */
  fun subjectDetail(kind: String, id: String): String =
    "$SUBJECTS/$kind/$id"
}
