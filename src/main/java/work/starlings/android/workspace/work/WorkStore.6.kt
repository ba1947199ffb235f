package work.starlings.android.workspace.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Haptic
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.InboxNoteItem
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNotePromotionKind
import work.starlings.contracts.ThreadSummaryWire

class WorkStore {

    companion object

    private val scope: CoroutineScope

    // Files a quick note as an issue, task, message or document, then marks it promoted
    // and drops it from the inbox. Issues and tasks need a subject; without one nothing happens.
    suspend fun fileNote(
        note: QuickNote,
        kind: QuickNotePromotionKind,
        subject: CrmSubjectWire?,
        threadId: String?,
        title: String,
        docMessage: String?,
    ) {
        // Holds the id of whatever was created, which the promotion links to the note.
        val promoted: String =
            when (kind) {
                QuickNotePromotionKind.ISSUE -> {
                    val s =
                        subject ?: return
                    val issue =
                        client
                            .call(
                                WorkExtraRoutes.createIssue(
                                    QuickNoteFiling.issue(note.body, title, s),
                                ),
                            ).issue
                    issue.id
                }
                QuickNotePromotionKind.TASK -> {
                    val s =
                        subject ?: return
                    val task =
                        client
                            .call(WorkRoutes.createTask(QuickNoteFiling.task(note.body, title, s)))
                            .task
                    task.id
                }
                QuickNotePromotionKind.MESSAGE -> {
                    val message =
                        client
                            .call(TeamRoutes.send(threadId, note.body))
                            .message
                    message.id
                }
                QuickNotePromotionKind.DOC -> {
                    val doc =
                        docs.create(
                            DocsCreateDocument(
                                title = title.trim(),
                                folderPath = "/work",
                                contentMarkdown = note.body,
                                campfire = docMessage,
                            ),
                        )
                    doc.id
                }
                else -> return
            }
        // Promotion is recorded only after the target was created; if any create call throws, the
        // note stays unpromoted and remains in the inbox.
        client.call(
            WorkExtraRoutes.promoteQuickNote(
                note.id,
                QuickNotePromote(kind, promoted),
            ),
        )
        // The note is consumed; drop it locally and refresh in the background.
        inbox =
            inbox?.let { current ->
                current.copy(
                    items = current.items.filterNot { it is InboxNoteItem && it.note.id == note.id },
                )
            }
        // Launched in the store's own scope, so fileNote returns without waiting and the refresh
        // outlives the caller. The inbox is refreshed before the caller's own list, one after the
        // other.
        scope.launch {
            refreshInbox()
            refreshMine()
        }
    }

    suspend fun conversations(): List<ThreadSummaryWire> = client.call(TeamRoutes.threads).threads

    // Organization subjects matching the query.
    suspend fun organizations(query: String = ""): List<CrmSubjectWire> =
        client.call(WorkRoutes.subjects(CrmSubjectKind.ORGANIZATION, query, null)).subjects

    /**
     * Recomputed from every row on each read, keyed by kind and id.
     */
    val starredKeys: Set<String>
        get() =
            states
                .rows
                .values
                .filter { it.starred }
                .map { SubjectState.key(it.kind, it.id) }
                .toSet()

    fun act(
        landed: Haptic? = null,
        write: suspend () -> Unit,
    ) {
        // Returns at once; the write and its follow-up run later in the store's scope, so callers
        // never see the result or any failure directly.
        scope.launch { runAct(write, this@WorkStore, landed = landed) }
    }

    // Per-row task actions.

    fun cancelTask(id: String) = act(landed = Haptic.DESTRUCTIVE) { client.call(WorkRoutes.updateTask(id, TaskWrites.cancellation)) }

    fun assignTask(
        id: String,
        member: CrmTeamMember,
    ) = act(landed = Haptic.SUCCESS) { client.call(WorkRoutes.updateTask(id, TaskWrites.assignment(member.id))) }
}
