package work.starlings.android.workspace.team

import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import work.starlings.android.OwnerAccount
import work.starlings.android.ThreadMarkdown
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.TeamMediaRoutes
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.keep.KeepSession
import work.starlings.contracts.AttachmentStageRequest
import work.starlings.contracts.CrmDecisionCreate
import work.starlings.contracts.DecisionSource
import work.starlings.contracts.LinkPreview
import work.starlings.contracts.Patch
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadMessageAttachment
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadMessagesResponse
import work.starlings.contracts.ThreadReleaseAction
import work.starlings.contracts.ThreadSummaryWire

/**
 * One thread's live conversation: messages, send state, read state, and the agent-turn poll.
 *
 * The poll reloads the thread every second while an agent turn is open and the screen is in the
 * foreground, every four seconds when idle in the foreground, and every thirty seconds otherwise.
 */
class ThreadStore(private val account: OwnerAccount) {
    private val client: StarlingsClient get() = account.client

    var messages by mutableStateOf<List<ThreadMessageWire>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSending by mutableStateOf(false)
        private set
    var canLoadOlder by mutableStateOf(false)
        private set

    /** The latest user-facing error, or null. */
    var errorMessage: String? by mutableStateOf(null)

    var isMuted by mutableStateOf(false)
        private set
    var isArchived by mutableStateOf(false)
        private set

    /** Only direct chats can be archived. */
    var canArchive by mutableStateOf(false)
        private set

    /**
     * The last-read time the unread marker is drawn against, captured when the thread opens; null
     * when nothing was unread.
     */
    var unreadBoundaryMs by mutableStateOf<Long?>(null)
        private set

    var thread by mutableStateOf<ThreadSummaryWire?>(null)
        private set

    /** Whether an agent turn is in flight; the poll runs fastest while it is and the screen is in the foreground. */
    var isAgentTurnOpen = false

    private var olderCursor: String? = null
    private var cursorInitialized = false

    /** Selected option ids per question message. */
    var questionSelections by mutableStateOf<Map<String, Set<String>>>(emptyMap())
        private set

    /** Question messages with an answer in flight. */
    var submittingQuestionIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var questionErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    fun selectQuestionOption(message: ThreadMessageWire, optionId: String, selected: Boolean) {
        val question = message.question ?: return
        questionSelections = questionSelections +
            (message.id to QuestionSelection.select(question, questionSelections[message.id].orEmpty(), optionId, selected))
        // Changing a selection clears any earlier error for that question.
        questionErrors = questionErrors - message.id
    }

    /** Submits the staged answer to a structured question; the answered message replaces the local one. */
    suspend fun answerQuestion(message: ThreadMessageWire) {
        val id = thread?.id ?: return
        val question = message.question ?: return
        // Guards against a second submit while one is in flight. The id stays in the set until the
        // finally block runs.
        if (message.id in submittingQuestionIds) return
        val selected = questionSelections[message.id].orEmpty()
        val submitted = QuestionSelection.submitted(question, selected)
        // Nothing is sent when no option is submitted. The error is keyed by message id so that
        // each question shows its own error.
        if (submitted.isEmpty()) {
            questionErrors = questionErrors + (message.id to QUESTION_EMPTY)
            return
        }
        submittingQuestionIds = submittingQuestionIds + message.id
        questionErrors = questionErrors - message.id
        try {
            val response = client.call(TeamMediaRoutes.answerQuestion(id, message.id, submitted))
            messages = ThreadTranscript.merge(messages, listOf(response.message))
            // Selections are cleared only on success. After a failure they stay in place so the
            // user can retry.
            questionSelections = questionSelections - message.id
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            questionErrors = questionErrors + (message.id to error.teamMessage())
        } finally {
            submittingQuestionIds = submittingQuestionIds - message.id
        }
    }

    var pending by mutableStateOf<List<ThreadMessageAttachment>>(emptyList())
        private set
    var uploading by mutableStateOf(0)
        private set
    private val media = TeamMedia(account)
    /**
     * The size is 24 entries, because LruCache counts each entry as 1 unless sizeOf is overridden.
     */
    val pictures = LruCache<String, ImageBitmap>(24)

    var releaseBusyIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var releaseErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Ends the release in the vault, then records it on the message. */
    suspend fun endRelease(message: ThreadMessageWire, keep: KeepSession) {
        val request = message.releaseRequest ?: return
        val state = message.releaseState ?: return
        if (message.id in releaseBusyIds) return
        releaseBusyIds = releaseBusyIds + message.id
        releaseErrors = releaseErrors - message.id
        try {
            // The vault is ended first. If recordRelease then fails, the error is shown on the
            // message even though the vault release has already ended.
            keep.endRelease(state.vaultId, request.requestId)
            recordRelease(message.id, ThreadReleaseAction.END)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            releaseErrors = releaseErrors + (message.id to error.teamMessage())
        } finally {
            releaseBusyIds = releaseBusyIds - message.id
        }
    }

    /**
     * Failures are not caught here. They reach the caller, which is endRelease's catch when called
     * from there.
     */
    suspend fun recordRelease(messageId: String, action: ThreadReleaseAction) {
        val id = thread?.id ?: return
        val response = client.call(
            TeamMediaRoutes.updateRelease(id, messageId, action),
        )
        messages = ThreadTranscript.merge(messages, listOf(response.message))
        releaseErrors = releaseErrors - messageId
    }

    suspend fun attach(name: String, contentType: String, data: ByteArray, width: Long?, height: Long?) {
        val id = thread?.id ?: return
        // This is a count rather than a flag, so overlapping uploads are tracked. The finally
        // block returns it to its earlier value even on failure or cancellation.
        uploading += 1
        try {
            val urls = client.call(
                TeamMediaRoutes.stageAttachment(
                    id,
                    AttachmentStageRequest(name, contentType, data.size.toLong(), width, height),
                ),
            )
            // Staging comes first because it supplies the upload path. The attachment joins
            // pending only after the bytes are uploaded.
            media.upload(TeamMediaRoutes.uploadAttachment(urls.uploadPath), data, contentType)
            pending = pending + urls.attachment
            errorMessage = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        } finally {
            uploading -= 1
        }
    }

    fun drop(attachment: ThreadMessageAttachment) {
        pending = pending.filterNot { it.id == attachment.id }
    }

    /** What a file row offers: a picture shows in place, and every file opens in the app for its type. */
    fun attachmentActions(filename: String): Set<AttachmentAction> =
        if (filename.substringAfterLast('.', "").lowercase() in PICTURES) setOf(AttachmentAction.PREVIEW, AttachmentAction.OPEN)
        else setOf(AttachmentAction.OPEN)

    /** Message bodies render their markdown. */
    val renderMarkdown = true

    suspend fun attachmentData(attachment: ThreadMessageAttachment): ByteArray {
        val id = thread?.id ?: throw StarlingsApiError.SignedOut("Couldn’t open that file")
        return media.bytesOrThrow(
            TeamMediaRoutes.attachment(id, attachment.id),
            26_214_400L,
        )
    }

    private val previews = HashMap<String, LinkPreview?>()

    /**
     * The preview for the first previewable link in [text]; null means no card. Results, failures
     * included, are remembered per link for the store's lifetime.
     */
    suspend fun linkPreview(text: String): LinkPreview? {
        val link = ThreadMarkdown.firstPreviewableLink(text) ?: return null
        // containsKey is used so that a remembered null (no card, or a failed fetch) is not
        // fetched again. Cancellation is rethrown before anything is stored, so it is never
        // remembered.
        if (previews.containsKey(link)) return previews[link]
        val fetched = try {
            client.call(TeamMediaRoutes.linkPreview(link)).preview
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        previews[link] = fetched
        return fetched
    }

    suspend fun previewImage(url: String): ByteArray? = media.previewImage(url)

    suspend fun react(message: ThreadMessageWire, emoji: String) {
        val id = thread?.id ?: return
        try {
            val response = client.call(TeamRoutes.react(id, message.id, emoji))
            // The response carries the message's full reaction list, so no reload is needed.
            messages = messages.map {
                if (it.id == message.id) it.copy(reactions = response.reactions) else it
            }
            errorMessage = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        }
    }

    /** Returns whether the edit was saved. */
    suspend fun edit(message: ThreadMessageWire, text: String): Boolean {
        val id = thread?.id ?: return false
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        return try {
            client.call(TeamRoutes.edit(id, message.id, trimmed))
            // The edit response is not merged. The thread is reloaded to pick up the change
            // instead.
            reload()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
            false
        }
    }

    suspend fun withdraw(message: ThreadMessageWire) {
        val id = thread?.id ?: return
        try {
            client.call(TeamRoutes.withdraw(id, message.id))
            // Withdrawal is reflected through a full reload rather than a local change.
            reload()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        }
    }

    /** Muting lasts a week. */
    suspend fun toggleMute() {
        val id = thread?.id ?: return
        // MUTE_MS is seven days. A null until unmutes the thread.
        val until = if (isMuted) null else Instant.now().plusMillis(TeamCadence.MUTE_MS)
        try {
            client.call(TeamRoutes.mute(id, until))
            // The local flag changes only after the server accepts the request. On failure it
            // keeps its old value.
            isMuted = until != null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        }
    }

    suspend fun toggleArchive() {
        val id = thread?.id ?: return
        val targetState = !isArchived
        try {
            client.call(TeamRoutes.archive(id, targetState))
            // As with mute, the flag flips only once the call succeeds.
            isArchived = targetState
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        }
    }

    suspend fun open(address: ThreadAddress) {
        isLoading = true
        try {
            val route = when (val target = address.target) {
                is ThreadTarget.Peer -> TeamRoutes.open(target.email)
                is ThreadTarget.Group -> TeamRoutes.open(target.emails)
                ThreadTarget.Team -> TeamRoutes.openChannel
                is ThreadTarget.Subject -> TeamRoutes.openSubject(target.kind, target.id)
            }
            val response = client.call(route)
            thread = response.thread
            // The boundary is taken from the open response before reload runs, because reload
            // marks the thread read and the next response would no longer show it as unread.
            unreadBoundaryMs = if (response.thread.unread) response.thread.lastReadAt else null
            isMuted = response.thread.isMuted(System.currentTimeMillis())
            isArchived = response.thread.archivedAt != null

            canArchive = response.thread.kind == ThreadKind.DM
            reload()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        } finally {
            isLoading = false
        }
    }

    /** Runs until its coroutine is cancelled. */
    suspend fun poll(foreground: () -> Boolean) {
        while (true) {
            // Fastest while an agent turn is open on screen, slowest in the background.
            val interval = when {
                isAgentTurnOpen && foreground() -> TeamCadence.AGENT_TURN_POLL_MS
                foreground() -> TeamCadence.OPEN_THREAD_POLL_MS
                else -> TeamCadence.BACKGROUND_THREAD_POLL_MS
            }
            delay(interval)
            if (thread != null) reload()
        }
    }

    suspend fun reload() {
        val id = thread?.id ?: return
        try {
            val response: ThreadMessagesResponse = client.call(TeamRoutes.messages(id))
            messages = ThreadTranscript.merge(messages, response.messages)
            // Only the first page's cursor is kept. Later polls fetch the newest page again, and
            // taking their cursor would throw away the paging position that loadOlder has already
            // advanced.
            if (!cursorInitialized) {
                olderCursor = response.olderCursor
                cursorInitialized = true
            }
            // This is recomputed on every reload, so it also reflects any change loadOlder made to
            // the cursor.
            canLoadOlder = olderCursor != null
            errorMessage = null
            // Only threads that still have unread entries are marked read.
            if (response.thread.unread) {
                try {
                    client.call(TeamRoutes.markRead(id))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A missed read receipt is retried on the next reload.
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failing poll stays quiet while messages are shown; the error is only surfaced
            // when there is nothing on screen at all.
            if (messages.isEmpty()) errorMessage = error.teamMessage()
        }
    }

    /** Loads the next older page of history, if there is one. */
    suspend fun loadOlder() {
        val id = thread?.id ?: return
        val cursor = olderCursor ?: return
        try {
            val response = client.call(TeamRoutes.messages(id, cursor))
            messages = ThreadTranscript.merge(messages, response.messages)
            olderCursor = response.olderCursor
            canLoadOlder = olderCursor != null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
        }
    }

    /** Pages back until the message [until] is loaded; returns whether it was found. */
    suspend fun loadOlder(until: String): Boolean {
        while (messages.none { it.id == until }) {
            if (olderCursor == null) return false
            val before = messages.size
            loadOlder()
            // If a page adds nothing, stop here. A failed loadOlder leaves the cursor unchanged,
            // and without this check the loop would request the same page forever.
            if (messages.size == before) return messages.any { it.id == until }
        }
        return true
    }

    /** Records the message's text as a decision on the given subject. */
    suspend fun markAsDecision(
        message: ThreadMessageWire,
        subject: ThreadTarget.Subject,
    ) {
        // Errors are not caught here and propagate to the caller.
        client.call(
            SubjectRoutes.createDecision(
                CrmDecisionCreate(
                    subject.kind,
                    subject.id,
                    message.text,
                    DecisionSource.MESSAGE,
                    Patch.Value(message.id),
                ),
            ),
        )
    }

    /** Saves the message's text as a quick note; blank messages are skipped. */
    suspend fun saveAsQuickNote(message: ThreadMessageWire) {
        val body = message.text.trim()
        if (body.isEmpty()) return
        // Locale.ROOT keeps the case mapping independent of the device locale.
        val uuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        client.call(
            WorkExtraRoutes.createQuickNote(
                body,
                uuid,
                System.currentTimeMillis(),
            ),
        )
    }

    suspend fun send(
        text: String,
        mentions: List<String>,
        alone: Boolean = false,
        replyToMessageId: String? = null,
    ): Boolean {
        val id = thread?.id ?: return false
        val trimmed = text.trim()
        // Empty text is still a send when pending attachments go along with it.
        val nothingToSend = trimmed.isEmpty() && (alone || pending.isEmpty())
        if (nothingToSend) return false
        isSending = true
        try {
            // Sent alone, the message leaves pending attachments staged for later.
            val sending = pending
            val response = client.call(
                TeamRoutes.send(
                    id,
                    trimmed,
                    emptyList(),
                    mentions,
                    if (alone) emptyList() else sending.map { it.id },
                    replyToMessageId,
                ),
            )
            // A message sent alone leaves the pending list as it was.
            if (!alone) pending = pending.filterNot { staged -> sending.any { it.id == staged.id } }
            messages = ThreadTranscript.merge(messages, listOf(response.message))
            errorMessage = null
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage = error.teamMessage()
            return false
        } finally {
            isSending = false
        }
    }

    companion object {
        /** Error key for a question submitted with nothing selected. */
        const val QUESTION_EMPTY = "question.empty"

        private val PICTURES = setOf("jpg", "jpeg", "png", "gif", "webp", "heic")
    }
}
