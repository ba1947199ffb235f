/*
 * Decides which overflow actions a Work row offers. groups() looks up the ordered action groups in
 * contexts for a kind and context string, keeps only actions listed for that kind in phone, then
 * runs each survivor through the per-action guard in matches() against the row's boolean display
 * facts, and drops any group left empty. All tables are read-only maps built once, so calls need
 * no order and share no changing state. The destructive set is a separate lookup that groups()
 * does not consult.
 */
package work.starlings.android.workspace.work

/**
 * Per-row lifecycle actions for Work models.
 *
 * The tables list the row actions per kind and context as ordered
 * groups; the resolver filters them down to what the phone may execute
 * and what the row's facts allow.
 */
object WorkRowActions {
    /** The model kinds with row actions; `wire` is the contract
     *  spelling. */
    enum class Kind(val wire: String) {
        /**
         * Every entry here has both a contexts table and a phone set below; an entry without them
         * would resolve to an empty list in groups().
         */
        TASK("task"),
        ISSUE("issue"),
        QUICK_NOTE("quick_note"),
        BOARD_CARD("board_card"),
        SUBJECT("subject"),
        INBOX_COMMERCIAL("inbox_commercial"),
    }

    /** Action groups per kind and context, in display order. */
    val contexts: Map<Kind, Map<String, List<List<String>>>> = mapOf(
        Kind.TASK to mapOf(
            "inbox_proposed" to listOf(
                listOf("accept", "decline"),
                listOf("open-subject"),
                listOf("open-core"),
                listOf("star"),
            ),
            "subject_proposed" to listOf(
                listOf("accept", "decline"),
                listOf("open-core"),
                listOf("star"),
            ),
            "subject_open" to listOf(
                listOf("complete", "cancel"),
                listOf("hand-off"),
                listOf("file-github"),
                listOf("open-core"),
                listOf("star"),
                listOf("delete"),
            ),
            "mine" to listOf(
                listOf("complete", "cancel"),
                listOf("hand-off"),
                listOf("open-subject", "open-mine"),
                listOf("file-github"),
                listOf("open-core"),
                listOf("star"),
                listOf("delete"),
            ),
            "assigned" to listOf(
                listOf("complete", "cancel"),
                listOf("mark-seen"),
                listOf("hand-off"),
                listOf("open-subject", "open-mine"),
                listOf("file-github"),
                listOf("open-core"),
                listOf("star"),
            ),
            "unowned" to listOf(
                listOf("assign"),
                listOf("complete", "cancel"),
                listOf("hand-off"),
                listOf("open-subject", "open-mine"),
                listOf("file-github"),
                listOf("open-core"),
                listOf("star"),
            ),
        ),
        Kind.ISSUE to mapOf(
            "row" to listOf(
                listOf("open"),
                listOf("close-issue", "close-not-planned", "reopen-issue"),
                listOf("hand-off"),
                listOf("open-github"),
                listOf("copy-link"),
                listOf("open-core"),
                listOf("star"),
            ),
            "assigned" to listOf(
                listOf("close-issue", "close-not-planned", "reopen-issue"),
                listOf("mark-seen"),
                listOf("hand-off"),
                listOf("open"),
                listOf("open-core"),
                listOf("star"),
            ),
            "unowned" to listOf(
                listOf("assign"),
                listOf("open"),
                listOf("close-issue", "close-not-planned", "reopen-issue"),
                listOf("hand-off"),
                listOf("open-github", "copy-link"),
                listOf("open-core"),
                listOf("star"),
            ),
        ),
        Kind.QUICK_NOTE to mapOf(
            "home" to listOf(
                listOf("edit", "file-note", "move-workspace"),
                listOf("delete"),
            ),
            "inbox" to listOf(
                listOf("file-note"),
                listOf("delete"),
            ),
        ),
        Kind.BOARD_CARD to mapOf(
            "row" to listOf(
                listOf("open"),
                listOf("open-github", "open-subject", "open-conversation"),
                listOf("move-stage"),
                listOf("hand-off"),
            ),
        ),
        Kind.SUBJECT to mapOf(
            "row" to listOf(
                listOf("star", "mute"),
                listOf("open", "edit-details", "rename", "win-lead"),
                listOf("open-tasks", "open-issues", "new-task", "new-issue"),
                listOf("start-room", "link-repository", "keep-vault", "open-core"),
            ),
            "organization" to listOf(
                listOf("star", "mute"),
                listOf("open", "open-talk", "open-history", "start-room"),
                listOf("open-tasks", "new-task"),
                listOf("open-core"),
            ),
        ),
        Kind.INBOX_COMMERCIAL to mapOf(
            "row" to listOf(
                listOf("open-subject"),
                listOf("dismiss", "undo-dismiss"),
            ),
        ),
    )

    /** Actions the phone may execute per kind. A resolved action outside
     *  this set is withheld. */
    val phone: Map<Kind, Set<String>> = mapOf(
        Kind.TASK to setOf("accept", "decline", "complete", "cancel",
            "mark-seen", "file-github", "open-subject", "open-mine",
            "open-core", "star", "assign", "hand-off", "delete"),
        Kind.ISSUE to setOf("close-issue", "close-not-planned",
            "reopen-issue", "open-core", "star", "mark-seen",
            "hand-off", "assign"),
        Kind.QUICK_NOTE to setOf("edit", "file-note", "move-workspace",
            "delete"),
        Kind.BOARD_CARD to setOf("move-stage", "hand-off"),
        Kind.SUBJECT to setOf("star", "mute", "open", "edit-details",
            "win-lead", "rename", "open-talk", "open-history",
            "open-tasks", "open-issues", "new-task", "new-issue",
            "start-room", "link-repository", "keep-vault", "open-core"),
        Kind.INBOX_COMMERCIAL to setOf("open-subject", "dismiss",
            "undo-dismiss"),
    )

    /** Only the actions that consume the row. */
    val destructive: Set<String> = setOf("decline",
        "close-not-planned", "archive", "delete", "withdraw")

    /** The row's resolved actions partitioned into overflow groups for
     *  this context, table order preserved. Groups with no executable
     *  actions are omitted. Empty = no control at all. [facts] are the
     *  display aspects the guards key on. */
    fun groups(
        kind: Kind,
        context: String,
        facts: Map<String, Boolean> = emptyMap(),
    ): List<List<String>> {
        // An unknown context for the kind, such as "row" for TASK, yields an empty list rather
        // than an error, so the row gets no control.
        val resolved = contexts[kind]?.get(context) ?: emptyList()
        // The phone filter runs before any guard, so ISSUE's "open", "open-github" and
        // "copy-link", and BOARD_CARD's "open", "open-github", "open-subject" and
        // "open-conversation", are withheld whatever the facts say.
        val executable = phone[kind] ?: emptySet()
        // Example: TASK in "inbox_proposed" with facts {hasSubject: true} keeps [accept, decline]
        // (no guard) and [open-subject], while [open-core] and [star] empty out because hasCore
        // and isStarable are absent, giving [[accept, decline], [open-subject]].
        return resolved.mapNotNull { group ->
            group.filter { action ->
                action in executable && matches(kind, action, facts)
            }.takeIf { it.isNotEmpty() }
        }
    }

    // --- display-fact predicates ---------------------------------------
    // A missing fact is neither on nor off, so a guard on either fails.

    private fun Map<String, Boolean>.isOn(key: String) = this[key] == true
    /**
     * A guard written with isOff needs the fact present and false, while a guard written as !isOn
     * also passes when the fact is missing; for example, "start-room" shows for a subject with no
     * isEvent fact.
     */
    private fun Map<String, Boolean>.isOff(key: String) = this[key] == false

    private fun matches(
        kind: Kind,
        action: String,
        facts: Map<String, Boolean>,
    ): Boolean = when (kind) {
        // Actions with no case here (accept, decline, complete, cancel, mark-seen) always pass.
        // Because "open-subject" and "open-mine" key on the same fact with opposite values, at
        // most one shows in their shared group, and neither shows when hasSubject is missing.
        Kind.TASK -> when (action) {
            "assign" -> facts.isOn("canAssign")
            "delete" -> facts.isOn("canDelete")
            "hand-off" -> facts.isOn("canHandOff")
            "star" -> facts.isOn("isStarable")
            "file-github" -> facts.isOn("canFileOnGitHub")
            "open-core" -> facts.isOn("hasCore")
            "open-mine" -> facts.isOff("hasSubject")
            "open-subject" -> facts.isOn("hasSubject")
            else -> true
        }
        // isOpen picks the state group: true keeps close-issue and close-not-planned, and false
        // keeps only reopen-issue. A missing isOpen removes all three and also hand-off, which
        // needs both canHandOff and isOpen.
        Kind.ISSUE -> when (action) {
            "open-github", "copy-link" -> facts.isOn("hasRepo")
            "assign" -> facts.isOn("canAssign")
            "mark-seen" -> facts.isOn("canMarkSeen")
            "close-issue" -> facts.isOn("isOpen")
            "reopen-issue" -> facts.isOff("isOpen")
            "hand-off" -> facts.isOn("canHandOff") && facts.isOn("isOpen")
            "open-core" -> facts.isOn("hasCore")
            // Not-planned only while the issue is open.
            "close-not-planned" -> facts.isOn("isOpen")
            else -> true
        }
        // "file-note" and "delete" have no guard, so the "inbox" context always resolves to
        // [[file-note], [delete]] regardless of facts.
        Kind.QUICK_NOTE -> when (action) {
            "edit" -> facts.isOn("isEditable")
            // Another workspace to move to must exist.
            "move-workspace" -> facts.isOn("hasOtherWorkspace")
            else -> true
        }
        // Of these guards, only canMoveStage and hasAgents can change the result, because the
        // phone set for BOARD_CARD holds just "move-stage" and "hand-off"; "row" gives at most
        // [[move-stage], [hand-off]].
        Kind.BOARD_CARD -> when (action) {
            "open-github" -> facts.isOn("hasRepo")
            "hand-off" -> facts.isOn("hasAgents")
            "open-conversation" -> facts.isOn("hasConversation")
            "move-stage" -> facts.isOn("canMoveStage")
            "open-subject" -> facts.isOn("hasSubject")
            else -> true
        }
        // Negative checks use !isOn, so a missing fact counts as false. Example: facts {isProject:
        // true} keep "link-repository", "keep-vault", "rename" and "edit-details", and hide
        // "open-issues" and "new-issue" until hasRepo is true; star, mute, open, open-tasks and
        // new-task are unguarded.
        Kind.SUBJECT -> when (action) {
            // Issue targets need a project subject with a linked
            // repository.
            "open-issues", "new-issue" ->
                facts.isOn("isProject") && facts.isOn("hasRepo")
            "start-room" -> !facts.isOn("isEvent")
            "win-lead" -> facts.isOn("isOpenLead")
            // Rename/edit are not offered for partners or events.
            "rename", "edit-details" ->
                !facts.isOn("isPartner") && !facts.isOn("isEvent")
            // Link only for a project without a repo.
            "link-repository" ->
                facts.isOn("isProject") && !facts.isOn("hasRepo")
            "open-history" -> facts.isOn("isPartner")
            // Vault only for a project that has none yet.
            "keep-vault" -> facts.isOn("isProject") && !facts.isOn("hasVault")
            "open-core" -> facts.isOn("hasCore")
            "open-talk" -> facts.isOn("isPartner")
            else -> true
        }
        // The two guards are complementary, so exactly one of "dismiss" and "undo-dismiss" shows;
        // when isDismissed is missing, only "dismiss" shows. "open-subject" is unguarded.
        Kind.INBOX_COMMERCIAL -> when (action) {
            "dismiss" -> !facts.isOn("isDismissed")
            "undo-dismiss" -> facts.isOn("isDismissed")
            else -> true
        }
    }
}
