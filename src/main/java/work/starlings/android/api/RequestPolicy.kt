package work.starlings.android.api

/**
 * The shared request policy: which requests are retried when the first attempt fails, and the
 * read-versus-write invalidation table.
 */
object RequestPolicy {
    /** Client platforms, used to slice the snapshot-store table per client. */
    enum class Client(val wire: String) { MAC("mac"), IOS("ios"), WEB("web"), ANDROID("android") }

    /** When a failed request is repeated: for which methods, how often, after what pause, and on which statuses. */
    data class Retry(
        val methods: List<String>,
        val extraAttempts: Int,
        val delaySeconds: Double,
        val statusFloor: Int,
        val statuses: List<Int>,
    ) {
        /** Whether `method` is one that retries at all. */
        fun appliesTo(method: String): Boolean = method.uppercase() in methods

        /** Whether an answer with this status trips a retry. */
        fun retries(status: Int): Boolean = status >= statusFloor || status in statuses

        /** The same schedule without the pause between attempts. */
        val withoutPause: Retry get() = copy(delaySeconds = 0.0)
    }

    /**
     * Only GET, HEAD, PUT and PATCH repeat, so POST and DELETE are never retried. appliesTo
     * uppercases the method before the lookup, so "get" matches, but these entries must stay
     * uppercase or nothing will match. A status trips a retry at 500 and above, or when it is 408
     * or 429. For example, 503 and 429 retry, while 404 does not. withoutPause changes only the
     * 0.7-second delay and keeps the rest of the schedule.
     */
    val retry = Retry(
        methods = listOf("GET", "HEAD", "PUT", "PATCH"),
        extraAttempts = 1,
        delaySeconds = 0.7,
        statusFloor = 500,
        statuses = listOf(408, 429),
    )

    /** The request timeout, in seconds. */
    const val TIMEOUT_SECONDS: Double = 15.0

    /** One row of the snapshot-store table: the snapshot, the read that fills it, the platforms that keep it, and the writes that invalidate it. */
    data class SnapshotRule(
        val name: String,
        val key: String,
        val read: String,
        val clients: List<Client>,
        val invalidatedBy: List<SnapshotWrite>,
    )

    /**
     * The client snapshot-store table. A key belongs to a rule when it equals the rule's key or lies
     * under it behind a `/` or a `?`.
     */
    val snapshots: List<SnapshotRule> = listOf(
        SnapshotRule("threads", "threads", "GET /api/threads", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.THREAD_OPEN, SnapshotWrite.THREAD_MESSAGE, SnapshotWrite.THREAD_STATE)),
        SnapshotRule("peers", "peers", "GET /api/peers", listOf(Client.IOS), emptyList()),
        SnapshotRule("mine", "crm/mine", "GET /api/crm/mine", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.TASK_CREATE, SnapshotWrite.TASK_UPDATE, SnapshotWrite.ISSUE_WRITE, SnapshotWrite.GITHUB_LOGIN_SET)),
        SnapshotRule("inbox", "crm/inbox", "GET /api/crm/inbox", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.ATTENTION_RESOLVE, SnapshotWrite.COMMENT_RESOLVE, SnapshotWrite.QUICK_NOTE_WRITE, SnapshotWrite.TASK_UPDATE, SnapshotWrite.WORK_PREFERENCES_SET)),
        SnapshotRule("quickNotes", "quick-notes", "GET /api/quick-notes", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.QUICK_NOTE_WRITE)),
        SnapshotRule("subjects", "crm/subjects", "GET /api/crm/subjects", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.SUBJECT_WRITE, SnapshotWrite.SUBJECT_STATE_SET, SnapshotWrite.WORK_PREFERENCES_SET)),
        SnapshotRule("subjectCounts", "crm/subject-counts", "GET /api/crm/subject-counts", listOf(Client.MAC, Client.IOS), listOf(SnapshotWrite.SUBJECT_WRITE, SnapshotWrite.SUBJECT_STATE_SET, SnapshotWrite.WORK_PREFERENCES_SET)),
        SnapshotRule("subjectState", "crm/subject-state", "GET /api/crm/subject-state", listOf(Client.MAC), listOf(SnapshotWrite.SUBJECT_STATE_SET, SnapshotWrite.WORK_PREFERENCES_SET)),
        SnapshotRule("tasks", "crm/tasks", "GET /api/crm/tasks", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.TASK_CREATE, SnapshotWrite.TASK_UPDATE)),
        SnapshotRule("interactions", "crm/interactions", "GET /api/crm/interactions", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.INTERACTION_WRITE)),
        SnapshotRule("issues", "crm/issues", "GET /api/crm/issues", listOf(Client.IOS), listOf(SnapshotWrite.ISSUE_WRITE)),
        SnapshotRule("starred", "crm/starred", "GET /api/crm/starred", listOf(Client.MAC, Client.IOS, Client.WEB), listOf(SnapshotWrite.FAVORITE_SET)),
        SnapshotRule("favorites", "crm/favorites", "GET /api/crm/favorites", listOf(Client.IOS), listOf(SnapshotWrite.FAVORITE_SET)),
        SnapshotRule("commercialSummary", "crm/commercial-summary", "GET /api/crm/commercial-summary", listOf(Client.MAC, Client.IOS, Client.WEB), emptyList()),
        SnapshotRule("ownerRoom", "owner/room", "GET /api/owner/room", listOf(Client.IOS, Client.WEB), emptyList()),
        SnapshotRule("calendarUpcoming", "calendar/upcoming", "GET /api/calendar/upcoming", listOf(Client.MAC, Client.WEB), emptyList()),
        SnapshotRule("calendarPreferences", "calendar/preferences", "GET /api/calendar/preferences", listOf(Client.MAC, Client.WEB), emptyList()),
        SnapshotRule("calendarInvitations", "calendar/invitations", "GET /api/calendar/invitations", listOf(Client.MAC, Client.IOS, Client.WEB), emptyList()),
        SnapshotRule("calendarPending", "calendar/pending", "GET /api/calendar/pending", listOf(Client.MAC, Client.IOS, Client.WEB), emptyList()),
    )

    /** The keys of every snapshot that the write `by` invalidates. */
    fun invalidated(by: SnapshotWrite): List<String> =
        snapshots.filter { by in it.invalidatedBy }.map { it.key }

    /** Whether this platform keeps a snapshot at `key`, slicing the table per client. Android is looked up as iOS. */
    fun keeps(key: String, client: Client): Boolean {
        // Android has no table entries of its own because it is read as iOS. Listing ANDROID in a
        // rule's clients therefore changes nothing. Android keeps "peers", "issues" and
        // "favorites" like iOS does, but not "calendar/upcoming".
        val platform = if (client == Client.ANDROID) Client.IOS else client
        // The separator must come right after the rule key. So "crm/tasks/7" and
        // "crm/tasks?page=2" fall under "crm/tasks", but "crm/tasks-archive" does not. An empty
        // key matches no rule and returns false.
        return snapshots.any { rule ->
            (key == rule.key || key.startsWith("${rule.key}?") || key.startsWith("${rule.key}/"))
                && platform in rule.clients
        }
    }

    /**
     * Whether `key` matches any of the `prefixes`: equal to a prefix, under it as a path segment, or
     * under it behind a query.
     */
    fun matches(key: String, prefixes: List<String>): Boolean =
        prefixes.any { key == it || key.startsWith("$it?") || key.startsWith("$it/") }
}
