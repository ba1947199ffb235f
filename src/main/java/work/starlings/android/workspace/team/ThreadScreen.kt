/*
 * Shows one conversation. ThreadScreen wraps it in a page with a top bar, SubjectTalk embeds it in
 * a subject pane, and both hand off to ThreadBody, which opens and polls a ThreadStore, builds the
 * transcript rows and drives the agent's working row and the Composer. ThreadBody holds the
 * per-conversation state (draft, message being edited, reply draft, flashed message, jump flag)
 * and passes it to Composer, which reads and clears it on send. Jumps to a message go through
 * transcriptLand, which pages the store back, rebuilds the rows and scrolls; while it runs, the
 * jump flag holds off the automatic scroll to the newest message. pickedFile turns a picked Uri
 * into the same ComposerCapture that the camera, video and voice paths feed to the store's attach.
 */
package work.starlings.android.workspace.team

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.starlings.android.MentionMatching
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.ui.KeepReleaseSheet
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.ui.toast
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadReleaseAction

/** One conversation on its own page: its bar (title, presence, options) over the thread. */
@Composable
fun ThreadScreen(address: ThreadAddress, account: OwnerAccount, store: TeamStore, doors: ThreadRefDoors, onBack: () -> Unit) {
    val colors = Starlings.colors
    // Keyed on the address id and account, so opening another conversation or switching account
    // starts from a new store instead of the previous thread's messages.
    val thread = remember(address.id, account) { ThreadStore(account) }
    // System back goes to the same onBack as the bar's back button.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        // The options button gets this page's store, so mute and archive act on the thread shown
        // below.
        WorkTopBar(addressTitle(address), stringResource(R.string.back), onBack) { ThreadOptionsButton(address, thread, store) }
        // The subtitle line appears only when addressSubtitle gives text.
        addressSubtitle(address)?.let { Text(it, Modifier.padding(horizontal = 16.dp), colors.secondary, style = StarlingsType.caption) }
        // A standalone page has no message to land on and no one to tell about draft changes,
        // hence the null focus and no-op callbacks; weight(1f) gives the body the height left
        // under the bar.
        ThreadBody(address, thread, store, doors, null, {}, {}, Modifier.weight(1f))
    }
}

/** A subject's Talk pane: the subject channel's thread, opened at [focus] when one is given. */
@Composable
fun SubjectTalk(
    address: ThreadAddress,
    plasma: OwnerAccount,
    store: TeamStore,
    threadStore: ThreadStore?,
    onDraftChange: (String) -> Unit,
    doors: ThreadRefDoors,
    focus: ThreadFocus?,
    onClearFocus: () -> Unit,
) {
    // A store passed in by the caller wins; otherwise one is remembered per address id and
    // account, as in ThreadScreen.
    val thread = threadStore ?: remember(address.id, plasma) { ThreadStore(plasma) }
    ThreadBody(address, thread, store, doors, focus, onClearFocus, onDraftChange, Modifier.fillMaxSize())
}

/** The conversation's options: mute for a week, archive a direct chat, and the person's About sheet. */
@Composable
fun ThreadOptionsButton(address: ThreadAddress, threadStore: ThreadStore, teamStore: TeamStore) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var about by remember { mutableStateOf(false) }
    // Only a peer-named address whose peer is not the signed-in user has a peer; groups and
    // self-chats get null, which hides both the About entry and its sheet.
    val peer = (address.naming as? ThreadAddress.Naming.OfPeer)?.peer?.takeUnless { it.isSelf }
    Box {
        WorkIconButton(Icons.Filled.MoreHoriz, stringResource(R.string.thread_options), { open = true }, Starlings.colors.primary)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The label follows the store's current mute state, and the menu closes before the
            // toggle runs in the button's scope.
            DropdownMenuItem(
                text = { Text(stringResource(if (threadStore.isMuted) R.string.thread_unmute else R.string.thread_mute)) },
                onClick = {
                    open = false
                    scope.launch { toggleThreadMute(threadStore) }
                },
            )
            // Archiving is offered only when the store allows it, and the label follows its
            // current archive state.
            if (threadStore.canArchive) {
                DropdownMenuItem(
                    text = { Text(stringResource(if (threadStore.isArchived) R.string.thread_unarchive else R.string.thread_archive)) },
                    onClick = {
                        open = false
                        scope.launch {
                            // The archive call finishes before the team's thread lists are
                            // refreshed; refreshing first would read the lists as they were before
                            // the change.
                            ThreadOptionsToggleArchive(threadStore).call()
                            teamStore.refreshThreads()
                        }
                    },
                )
            }
            // Shown only for a peer conversation; picking it closes the menu and raises the About
            // sheet.
            peer?.let {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.team_about_peer, it.displayName)) },
                    onClick = {
                        open = false
                        about = true
                    },
                )
            }
        }
    }
    // The sheet sits outside the menu's Box and stays up while about is true; closing it clears
    // the flag.
    if (about && peer != null) PeerAboutSheet(peer, teamStore) { about = false }
}

/**
 * The thread itself: opened and kept polling while shown (and marked as the open thread, so its
 * messages notify quietly), the transcript with the agent's working row, and the composer.
 */
@Composable
private fun ThreadBody(
    address: ThreadAddress,
    thread: ThreadStore,
    team: TeamStore,
    doors: ThreadRefDoors,
    focus: ThreadFocus?,
    onClearFocus: () -> Unit,
    onDraftChange: (String) -> Unit,
    modifier: Modifier,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Built once per context and shared by the transcript's release cards and the release sheet
    // below.
    val keep = remember(context) { KeepAccess.of(context) }
    // Runs in order: open resolves the thread, then the team store records it as active by its
    // resolved id and peer email, then polling starts with a check that is true only while the
    // screen is at least RESUMED. A new address id or store cancels this coroutine and starts
    // over.
    LaunchedEffect(address.id, thread) {
        thread.open(address)
        team.setActiveThread(thread.thread?.id, address.peerEmail)
        thread.poll { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
    }
    // The effect's result is what runs when the address id changes or the body leaves composition,
    // so the active-thread mark goes with the thread.
    DisposableEffect(address.id) { ClearActiveThread(team) }

    val agents = team.roster.agents
    // The agent email set is rebuilt only when the roster's agent list changes.
    val agentEmails = remember(agents) { agents.map { it.email }.toSet() }
    val messages = thread.messages
    // Rows are rebuilt only when the messages, the unread boundary or the agent emails change, not
    // on every poll recomposition.
    val rows = remember(messages, thread.unreadBoundaryMs, agentEmails) { ThreadTranscript.rows(messages, thread.unreadBoundaryMs, agentEmails) }
    // The agent this conversation addresses, if any. awaiting says whether its reply is still due,
    // and it is written to the store on every recomposition.
    val agent = AgentTurn.addressedAgent(address.peerEmail, messages, agents)
    val awaiting = AgentTurn.awaiting(agent, messages)
    thread.isAgentTurnOpen = awaiting
    // Ticks once a second while a reply is awaited, so the elapsed label moves; the key restarts
    // the producer when awaiting flips, and once it is false the loop ends and now keeps its last
    // value.
    val now by produceState(System.currentTimeMillis(), awaiting) {
        while (awaiting) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Depends on now, so the working row can appear or go as the clock ticks.
    val working = AgentTurn.showsWorkingRow(agent, messages, now)
    // The last row counts as the live trail only when it is a Trail and the agent is working; its
    // index is what the transcript draws as live.
    val liveTrail = (rows.lastOrNull() as? TranscriptRow.Trail)?.takeIf { working }

    // The state below is keyed on the address id, so another conversation starts with an empty
    // draft, no edit, no open trails and no flash. jumping and releasing are not keyed.
    val list = rememberLazyListState()
    val openTrails = remember(address.id) { mutableStateOf(emptySet<String>()) }
    val flashedId = remember(address.id) { mutableStateOf<String?>(null) }
    val jumping = remember { mutableStateOf(false) }
    // Strings are read here because the suspend helpers they go to run outside composition and
    // cannot call stringResource.
    val goneEarlier = stringResource(R.string.thread_earlier_gone)
    val recorded = stringResource(R.string.thread_recorded_decision)
    val savedNote = stringResource(R.string.thread_saved_quick_note)
    val noteFailed = stringResource(R.string.thread_save_quick_note_failed)
    val draft = remember(address.id) { mutableStateOf("") }
    val editing = remember(address.id) { mutableStateOf<ThreadMessageWire?>(null) }
    // The reply state starts as an empty ThreadReplyDraft rather than null; cancelling a reply
    // resets it to that too.
    val reply = remember(address.id) { mutableStateOf<ThreadReplyDraft?>(ThreadReplyDraft()) }
    var releasing by remember { mutableStateOf<ThreadMessageWire?>(null) }

    // The newest message comes into view as it lands, unless a jump is taking the list elsewhere.
    LaunchedEffect(messages.lastOrNull()?.id) {
        // Keyed on the newest message id, so a new message scrolls the list but loading older
        // pages does not. Index 0 is the load-earlier item, so rows.size is the last row: with 3
        // rows the items are 0 to 3 and the list goes to 3.
        if (rows.isNotEmpty() && !jumping.value) list.scrollToItem(rows.size)
    }
    LaunchedEffect(focus, thread.thread?.id) {
        // Acts only once the store's thread matches the focus; keying on the thread id retries a
        // focus that arrived before open resolved it.
        val target = focus?.takeIf { it.threadId == thread.thread?.id } ?: return@LaunchedEffect
        // The flash is set before landing so the row shows highlighted when it arrives, and the
        // focus is cleared afterwards so it lands only once.
        flashedId.value = target.messageId
        transcriptLand(thread, goneEarlier, agentEmails, list, jumping, target.messageId)
        onClearFocus()
    }

    Column(modifier.imePadding()) {
        thread.errorMessage?.let { message ->
            WorkErrorNotice(message, stringResource(R.string.thread_try_again)) {
                // Retry opens the thread if it never opened, otherwise reloads it.
                scope.launch { if (thread.thread == null) thread.open(address) else thread.reload() }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            // Always the first item, so a row's list index is its transcript index plus one.
            item(key = "older") {
                // Only the button is conditional; the item itself always stays, which keeps the
                // one-item offset.
                if (thread.canLoadOlder) {
                    PlainButton(stringResource(R.string.thread_load_earlier), { scope.launch { TranscriptLoadOlder(thread).call() } }, color = colors.primary)
                }
            }
            // Each callback is null when the address lacks the feature: replies need
            // supportsMessageReplies and decisions need a decision subject. Editing loads the
            // message's text into the shared draft so the composer sends an edit. A parent jump
            // sets the flash first, then lands.
            TranscriptItemContent(
                items = rows,
                today = LocalDate.now(),
                liveTrailIndex = liveTrail?.let { rows.lastIndex },
                doors = doors,
                team = team,
                agentEmails = agentEmails,
                store = thread,
                openTrails = openTrails,
                flashedId = flashedId,
                keep = keep,
                scope = scope,
                quotedPersistentId = AgentTurn.persistentReactionMessageId(address.peerEmail, messages, agents),
                hideSingleCounts = address.target is ThreadTarget.Peer,
                onReplyToMessage = if (address.supportsMessageReplies) { message -> reply.value = ThreadReplyDraft().select(message) } else null,
                onMarkAsDecision = address.decisionSubject?.let { subject -> { message -> scope.launch { markDecision(thread, message, subject, recorded) } } },
                onSaveAsQuickNote = { message -> scope.launch { saveQuickNote(thread, message, savedNote, noteFailed) } },
                onReleaseApprovalClick = { releasing = it },
                onEditMessage = { message ->
                    editing.value = message
                    draft.value = message.text
                },
                onWithdrawMessage = { message -> scope.launch { withdrawMessage(thread, message) } },
                jumpToParent = { id ->
                    flashedId.value = id
                    scope.launch { jumpToParentLanding(id, thread, goneEarlier, agentEmails, list, jumping) }
                },
            )
        }
        // The working caption runs from the last non-event message's time, or from now when there
        // is none, which makes the elapsed time zero.
        if (working && agent != null) {
            val since = messages.lastOrNull { !it.isEvent() }?.sentAt ?: now
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text(
                    stringResource(R.string.thread_is_working, agent.shortName) + " " + ThreadTranscript.elapsedLabel(since, now),
                    color = colors.secondary,
                    style = StarlingsType.caption,
                )
                // Under the caption, the live trail's latest step, cut to one line.
                liveTrail?.steps?.lastOrNull()?.let { Text(it.text, color = colors.secondary, style = StarlingsType.caption2, maxLines = 1) }
            }
        }
        // The composer shares the draft, edit and reply state held above, so transcript actions
        // such as Edit or Reply reach it.
        Composer(address, thread, team, draft, editing, reply, onDraftChange)
    }

    releasing?.let { message ->
        val request = message.releaseRequest ?: return@let
        // Shown for the message whose release card was tapped; approval records APPROVE against
        // that message id, and closing clears the selection.
        KeepReleaseSheet(
            access = keep,
            request = ThreadReleaseCard.keepRequest(request, message.senderEmail),
            agentName = message.senderName ?: message.senderShortName,
            askedFor = ThreadReleaseCard.askedFor(request)?.let(::askedForText),
            onApproved = { thread.recordRelease(message.id, ThreadReleaseAction.APPROVE) },
            onClose = { releasing = null },
        )
    }
}

/**
 * The composer: the reply or edit it is bound to, the staged files, then attach, format, the text
 * and send. A send with mentions names the teammates the text addresses.
 */
@Composable
private fun Composer(
    address: ThreadAddress,
    thread: ThreadStore,
    team: TeamStore,
    draft: MutableState<String>,
    editing: MutableState<ThreadMessageWire?>,
    reply: MutableState<ThreadReplyDraft?>,
    onDraftChange: (String) -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The selection is kept apart from the draft because the draft is a plain String shared with
    // ThreadBody; the two are joined into a field on every recomposition.
    var selection by remember { mutableStateOf(TextRange.Zero) }
    var attaching by remember { mutableStateOf(false) }
    var recordingVoice by remember { mutableStateOf(false) }
    // Emails of the roster's other members; mention matching picks from these.
    val candidates = team.roster.others.map { it.email }
    // Every capture source (camera, video, picker, voice memo) ends here, staging the bytes with
    // the store.
    val attach: (ComposerCapture) -> Unit = { capture ->
        scope.launch { thread.attach(capture.filename, capture.mimeType, capture.bytes, capture.width, capture.height) }
    }
    val onError: (String) -> Unit = { toast(it, ToastTone.DANGER) }
    val camera = rememberCameraCapture(attach, onError)
    val video = rememberVideoCapture(attach, onError)
    // A cancelled picker gives a null Uri and does nothing; a file pickedFile cannot read or that
    // is too large is dropped without a message.
    val pickFile: (Uri?) -> Unit = { uri -> uri?.let { scope.launch { pickedFile(context, it)?.let(attach) } } }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), pickFile)
    val files = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), pickFile)
    // The selection is clamped to the draft's length, because the draft can be cleared or replaced
    // while the old selection stays: a selection at 12 over an empty draft becomes 0.
    val field = TextFieldValue(draft.value, TextRange(selection.start.coerceAtMost(draft.value.length), selection.end.coerceAtMost(draft.value.length)))
    val onEdit: (TextFieldValue) -> Unit = {
        draft.value = it.text
        selection = it.selection
        onDraftChange(it.text)
    }

    // Text, edit target and reply parent are captured before the composer is cleared, so the field
    // empties at once while the send runs. The reply parent counts only if the draft is still
    // valid against the loaded messages. An edit wins over a reply, and a reply over a plain send;
    // a plain send that returns false puts the text back.
    fun send() {
        val text = draft.value
        val target = editing.value
        val parent = reply.value?.takeIf { it.isValid(thread.messages) }?.parentMessageId
        draft.value = ""
        editing.value = null
        onDraftChange("")
        scope.launch {
            when {
                target != null -> editMessage(thread, target, text, draft, editing)
                parent != null -> sendReply(thread, text, candidates, parent, draft, reply)
                !thread.send(text, MentionMatching.mentions(text, candidates)) -> draft.value = text
            }
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The parent may not be loaded, so ReplyContext can get null; dismissing it resets the
        // reply to an empty draft.
        reply.value?.parentMessageId?.let { id ->
            ReplyContext(thread.messages.firstOrNull { it.id == id }, editingReply = editing.value != null) { reply.value = ThreadReplyDraft() }
        }
        editing.value?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.thread_editing), Modifier.weight(1f), colors.secondary, style = StarlingsType.caption)
                // Cancel drops the edit and empties the draft.
                PlainButton(stringResource(R.string.thread_cancel), {
                    editing.value = null
                    draft.value = ""
                })
            }
        }
        // Each staged file gets a row with its own remove button.
        thread.pending.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(file.name, Modifier.weight(1f), colors.primary, style = StarlingsType.footnote)
                PlainButton(stringResource(R.string.thread_remove_file), { thread.drop(file) })
            }
        }
        // Shown while at least one upload is in progress.
        if (thread.uploading > 0) Text(stringResource(R.string.thread_uploading), color = colors.secondary, style = StarlingsType.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                WorkIconButton(Icons.Filled.Add, stringResource(R.string.thread_attach), { attaching = true }, colors.primary)
                DropdownMenu(expanded = attaching, onDismissRequest = { attaching = false }) {
                    // The clipboard is read each time the menu composes; paste is offered only for
                    // non-blank text.
                    val pasted = clipboard.getText()?.text?.takeIf { it.isNotBlank() }
                    // listOfNotNull drops the camera and video entries without a camera and the
                    // paste entry without text. The trailing Unit gives the paste lambda the same
                    // () -> Unit type as the others.
                    listOfNotNull(
                        (R.string.thread_camera to camera).takeIf { hasCamera(context) },
                        (R.string.thread_video to video).takeIf { hasCamera(context) },
                        R.string.thread_voice_message to { recordingVoice = true },
                        R.string.thread_photo_library to { photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                        R.string.thread_files to { files.launch("*/*") },
                        pasted?.let { R.string.thread_paste_and_send to { scope.launch { pasteCandidates(thread, it, candidates) }; Unit } },
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                            attaching = false
                            action()
                        })
                    }
                }
            }
            // Formatting edits go through the same field and onEdit as typing, so draft and
            // selection stay in step.
            FormatButton(field, onEdit)
            // The prompt is both the field's accessibility description and its placeholder.
            val prompt = addressPrompt(address)
            BasicTextField(
                value = field,
                onValueChange = onEdit,
                modifier = Modifier.weight(1f).heightIn(min = 40.dp)
                    .background(colors.field, RoundedCornerShape(StarlingsRadius.field))
                    .border(1.dp, colors.border, RoundedCornerShape(StarlingsRadius.field))
                    .semantics { contentDescription = prompt }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = StarlingsType.body.copy(color = colors.primary),
                cursorBrush = SolidColor(colors.accent),
                maxLines = 6,
                decorationBox = { inner ->
                    if (draft.value.isEmpty()) Text(prompt, color = colors.secondary, style = StarlingsType.body, maxLines = 1)
                    inner()
                },
            )
            // Sendable when not already sending and the text is not blank, or, outside an edit,
            // when files are staged: blank text with one staged file sends, but an edit with blank
            // text does not.
            val canSend = !thread.isSending && (draft.value.isNotBlank() || (editing.value == null && thread.pending.isNotEmpty()))
            // The button is always tappable; canSend decides whether the tap sends and which tint
            // it gets.
            WorkIconButton(Icons.AutoMirrored.Filled.Send, stringResource(R.string.thread_send), { if (canSend) send() }, if (canSend) colors.accent else colors.secondary)
        }
    }
    // The voice sheet hands its recording to the same attach path.
    if (recordingVoice) VoiceMemoSheet(attach) { recordingVoice = false }
}

/** A picked photo, clip or file as a composer capture: its name, type, bytes and picture size. */
private suspend fun pickedFile(context: Context, uri: Uri): ComposerCapture? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because the resolver query and the full read block.
    val resolver = context.contentResolver
    // The name comes from the provider's display name, else the Uri's last path segment, else a
    // fixed fallback.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
    val type = resolver.getType(uri) ?: "application/octet-stream"
    // An exception or a null stream gives null, as does a file over the attachment limit.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@withContext null
    if (bytes.size > TeamMedia.ATTACHMENT_MAX_BYTES) return@withContext null
    // inJustDecodeBounds reads only the picture size, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    if (type.startsWith("image/")) BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    // Non-images and undecodable images keep non-positive bounds, so width and height go out as
    // null.
    val sized = bounds.outWidth > 0 && bounds.outHeight > 0
    ComposerCapture(name, type, bytes, bounds.outWidth.toLong().takeIf { sized }, bounds.outHeight.toLong().takeIf { sized })
}

/**
 * Lands the transcript on message [id]: pages back until it is loaded, then scrolls to its row;
 * [goneEarlier] is shown when it is no longer in the thread.
 */
internal suspend fun transcriptLand(
    store: ThreadStore,
    goneEarlier: String,
    agentEmails: Set<String>,
    list: LazyListState,
    jumping: MutableState<Boolean>,
    id: String,
) {
    // Set before paging so the scroll-to-newest effect leaves the list alone while older pages
    // load.
    jumping.value = true
    try {
        // When loadOlder reports the message loaded, rows are rebuilt with the same inputs
        // ThreadBody uses, so the index matches the list; otherwise, or when no row carries the
        // id, the index is -1.
        val index = if (store.loadOlder(id)) {
            ThreadTranscript.rows(store.messages, store.unreadBoundaryMs, agentEmails)
                .indexOfFirst { it is TranscriptRow.Message && it.message.id == id }
        } else -1
        // One item, the load-earlier row, comes before the transcript's rows.
        if (index < 0) toast(goneEarlier) else list.animateScrollToItem(index + 1)
    } finally {
        // Cleared in finally, so a cancelled or failed landing does not leave auto-scroll off.
        jumping.value = false
    }
}

/** Sends pasted text as its own message, with the mentions it makes; staged files stay staged. */
internal suspend fun pasteAndSend(store: ThreadStore, text: String, candidates: List<String>) {
    // Mentions are matched against the same candidate emails the composer uses; the send's result
    // is ignored, so a failed paste leaves nothing to restore.
    store.send(text, MentionMatching.mentions(text, candidates), alone = true)
}
