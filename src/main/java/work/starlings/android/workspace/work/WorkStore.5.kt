package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Haptic
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.MeetingFollowUpApproveResponseMail
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteState

class WorkStore(
    private val scope: CoroutineScope,
) {
    companion object

    // --- Follow-ups (inbox) -------------------------------------------------------

    fun dismissFollowUp(item: InboxFollowUpItem) = inboxWrite(item.key, Haptic.SUCCESS) {
        client.call(WorkExtraRoutes.dismissFollowUp(item))
    }

    /**
     * Approves a follow-up with the accepted and declined entries, then refreshes
     * the inbox and the user's own work in the background. Returns the mail part
     * of the approval response.
     */
    suspend fun approveFollowUp(
        item: InboxFollowUpItem,
        accept: List<String>,
        decline: List<String>,
    ): MeetingFollowUpApproveResponseMail {
        val response = client.call(WorkExtraRoutes.approveFollowUp(item, accept, decline))
        // The refresh runs only after the approve call returns, and is launched so the caller gets
        // the mail without waiting. If the call throws, nothing is refreshed.
        scope.launch {
            refreshInbox()
            refreshMine()
        }
        return response.mail
    }

    // --- Quick notes (local quick-capture) -------------------------------------------

    /** Notes created locally whose write is still in flight. */
    var sendingNotes: List<QuickNote> by mutableStateOf(emptyList())
        private set

    /**
     * Quick notes come from the inbox snapshot, preceded by the pins in
     * [sendingNotes] whose id the snapshot does not carry yet.
     */
    fun getQuickNotes(): List<QuickNote> {
        val fromInbox = inbox?.let(WorkInbox::notes).orEmpty().map { it.note }
        val inboxIds = fromInbox.map { it.id }.toSet()
        // Pins come first, but only those whose id the snapshot lacks, so a note is never shown
        // twice. With pins [a] and inbox [a, b], the result is [a, b], taken from the inbox.
        return sendingNotes.filter { it.id !in inboxIds } + fromInbox
    }

    fun createNote(body: String) {
        val trimmed = body.trim()
        // A blank or whitespace-only body creates nothing.
        if (trimmed.isEmpty()) return
        // Optimistic pin, shown until the write settles; the note's id is sent
        // along with the create call.
        val id = UUID.randomUUID().toString().lowercase()
        // The same millisecond stamps the pin's times and the event time sent with the create
        // call.
        val eventMs = System.currentTimeMillis()
        val now = Instant.ofEpochMilli(eventMs).toString()
        // The newest pin goes to the front.
        sendingNotes = listOf(
            QuickNote(id, trimmed, QuickNoteSource.WORK,
                state = QuickNoteState.OPEN, createdAt = now, updatedAt = now),
        ) + sendingNotes
        scope.launch {
            try {
                client.call(WorkExtraRoutes.createQuickNote(trimmed, id, eventMs))
                errorMessage = null
                haptic.fire(Haptic.SUCCESS)
                refreshInbox()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops, instead of being turned
                // into an error message for the user.
                if (e is CancellationException) throw e
                errorMessage = workMessage(e)
            } finally {
                // The pin is dropped either way: a landed note shows through the
                // refreshed snapshot.
                sendingNotes = sendingNotes.filterNot { it.id == id }
            }
        }
    }

    /** Deletes a quick note, keyed by its inbox row when the snapshot carries it. */
    fun deleteNote(note: QuickNote) {
        // The key is null when the snapshot has no row with this note's id.
        val key = inbox?.let(WorkInbox::notes)?.firstOrNull { it.note.id == note.id }?.key
        inboxWrite(key, Haptic.DESTRUCTIVE) {
            client.call(WorkExtraRoutes.deleteQuickNote(note.id))
        }
    }
}
