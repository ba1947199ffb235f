/*
 * Handles quick notes: an inbox row, a capture sheet and a filing sheet. Capturing hands the text
 * to store.createNote and closes at once. Filing lets the user choose a promotion kind, then a
 * subject or conversation and a title as that kind needs. QuickNoteFiling decides which choices
 * are offered and whether filing is allowed, and store.fileNote runs in a coroutine. A busy flag
 * blocks closing while a file is in flight, and any error stays in the sheet.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNotePromotionKind
import work.starlings.contracts.ThreadSummaryWire

/** One quick note in the inbox: its first line and age; a tap files it, the menu files or deletes it. */
@Composable
fun QuickNoteRow(store: WorkStore, note: QuickNote, now: Long, onSelect: (QuickNote) -> Unit) {
    val r = LocalContext.current.resources
    // A note still being sent has no server time yet.
    val pending = store.sendingNotes.any { it.id == note.id }
    // The age is null when createdAt does not parse.
    val age = TaskDates.parse(note.createdAt)?.let { WorkFormat.cardDate(it, now) }
    WorkRowMenu(
        listOf(
            WorkRowAction(r.getString(R.string.work_file_ellipsis), run = { onSelect(note) }),
            WorkRowAction(r.getString(R.string.work_delete), danger = true, run = { store.deleteNote(note) }),
        ),
    ) { openMenu ->
        WorkSidebarRow(
            icon = Icons.AutoMirrored.Filled.StickyNote2,
            title = QuickNoteFiling.firstLine(note.body),
            detail = if (pending) r.getString(R.string.work_not_sent_yet) else age,
            onOpen = { onSelect(note) },
            actions = openMenu,
        )
    }
}

/** Capture a quick note; it is kept as soon as it is saved and filed later. */
@Composable
fun QuickNoteSheet(store: WorkStore, onDismiss: () -> Unit) {
    // The text starts empty each time the sheet enters the composition. Save is enabled only for
    // non-blank text.
    var text by remember { mutableStateOf("") }
    WorkSheet(
        title = stringResource(R.string.work_new_quick_note),
        close = stringResource(R.string.work_cancel),
        onClose = onDismiss,
        doneTitle = stringResource(R.string.work_save),
        doneEnabled = text.isNotBlank(),
        onDone = {
            store.createNote(text)
            onDismiss()
        },
    ) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            StarlingsField(text, { text = it }, stringResource(R.string.work_what_remember), minLines = 4)
        }
        WorkNote(stringResource(R.string.work_capture_later))
    }
}

/**
 * File a quick note ("Send to"): as a task or an issue on a subject, as a message in a
 * conversation, or as a document; the note is then marked promoted and leaves the inbox.
 */
@Composable
fun FileNoteSheet(store: WorkStore, note: QuickNote, onDismiss: () -> Unit) {
    val r = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // The kind starts as the first entry of QuickNoteFiling.kinds, while the choices listed below
    // come from withDocs.
    var kind by remember { mutableStateOf(QuickNoteFiling.kinds.first()) }
    // An empty key means no subject is picked. An empty thread id is later passed as null.
    var subjectKey by remember { mutableStateOf("") }
    var threadId by remember { mutableStateOf("") }
    // The title is prefilled from the note's first line.
    var title by remember { mutableStateOf(QuickNoteFiling.firstLine(note.body)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var organizations by remember { mutableStateOf(emptyList<CrmSubjectWire>()) }
    // Null means the conversations are still loading. A failed fetch gives an empty list, so the
    // loading note ends either way.
    var threads by remember { mutableStateOf<List<ThreadSummaryWire>?>(null) }
    // Organizations and conversations are fetched once; a failure leaves them out.
    LaunchedEffect(note.id) {
        // Both fetches run one after another, and each failure is swallowed into an empty list.
        organizations = runCatching { store.organizations() }.getOrDefault(emptyList())
        threads = runCatching { store.conversations() }.getOrDefault(emptyList())
    }
    // The offered subjects are recomputed for the current kind. They combine the store's subjects
    // with the fetched organizations, ordered with the starred keys.
    val subjects = QuickNoteFiling.sorted(
        QuickNoteFiling.offered(store.getAllSubjects() + organizations, kind),
        store.starredKeys,
    )
    // The pick is resolved against the offered list. If a kind change drops the picked subject,
    // this becomes null even though subjectKey keeps its value.
    val subject = subjects.firstOrNull { QuickNoteFiling.key(it) == subjectKey }
    // Passing an empty key when no subject resolves lets canFile treat a dropped pick as no pick.
    val canFile = QuickNoteFiling.canFile(kind, subject?.let(QuickNoteFiling::key).orEmpty(), threadId, title, busy)
    WorkSheet(
        title = stringResource(R.string.work_file_quick_note),
        close = stringResource(R.string.work_cancel),
        onClose = { if (!busy) onDismiss() },
        doneTitle = stringResource(if (busy) R.string.work_filing else R.string.work_file_note_label),
        doneEnabled = canFile,
        onDone = {
            busy = true
            error = null
            scope.launch {
                try {
                    // fileNote is given an empty thread id as null, and is also given the
                    // localized "filed from note" text.
                    store.fileNote(note, kind, subject, threadId.ifEmpty { null }, title, r.getString(R.string.work_filed_from_note))
                    onDismiss()
                } catch (e: Exception) {
                    // Cancellation is rethrown so that leaving the sheet's scope is not shown as a
                    // filing error.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    error = workMessage(e)
                } finally {
                    // busy is cleared whether filing succeeded or failed, so after an error the
                    // user can retry or close.
                    busy = false
                }
            }
        },
    ) {
        WorkSection {
            Text(
                note.body,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                color = Starlings.colors.primary,
                style = StarlingsType.callout,
            )
        }
        WorkSection(header = { WorkHeaderTitle(stringResource(R.string.work_send_to)) }) {
            QuickNoteFiling.withDocs.forEachIndexed { index, each ->
                if (index > 0) WorkDivider()
                WorkActionRow(
                    label = kindLabel(r, each),
                    onClick = { kind = each },
                    accent = each == kind,
                )
            }
        }
        if (QuickNoteFiling.needsTitle(kind)) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Line breaks are turned into spaces so the title stays one line. For example,
                // "Call\nback" becomes "Call back".
                StarlingsField(title, { title = it.replace('\n', ' ') }, titlePlaceholder(r, kind))
            }
        }
        if (QuickNoteFiling.needsSubject(kind)) {
            val names = store.kindNames
            // An issue header names only the project kind. Other kinds name both project and lead.
            val header = if (kind == QuickNotePromotionKind.ISSUE) {
                r.getString(R.string.work_choose_project, names.project.singular)
            } else {
                r.getString(R.string.work_choose_subject, names.project.singular, names.lead.singular)
            }
            Choices(header, subjects.map { QuickNoteFiling.key(it) to it.title }, subjectKey, { subjectKey = it }, r.getString(R.string.work_no_destinations))
        }
        if (kind == QuickNotePromotionKind.MESSAGE) {
            // A local copy, so the null check holds for the branch below.
            val shown = threads
            if (shown == null) {
                WorkNote(r.getString(R.string.work_loading))
            } else {
                Choices(
                    r.getString(R.string.work_choose_conversation),
                    shown.map { it.id to (it.title ?: r.getString(R.string.work_conversation_label)) },
                    threadId,
                    { threadId = it },
                    r.getString(R.string.work_no_conversations_match),
                )
            }
        }
        error?.let { WorkErrorNotice(it) }
    }
}

/** A titled list to pick one entry from; the picked one is marked. */
@Composable
private fun ColumnScope.Choices(
    header: String,
    entries: List<Pair<String, String>>,
    picked: String,
    onPick: (String) -> Unit,
    empty: String,
) {
    WorkSection(header = { WorkHeaderTitle(header) }) {
        // The empty message is shown in place of rows. An unmatched picked key marks nothing.
        if (entries.isEmpty()) WorkNote(empty)
        entries.forEachIndexed { index, (key, label) ->
            if (index > 0) WorkDivider()
            WorkActionRow(label, onClick = { onPick(key) }, accent = key == picked)
        }
    }
}

/**
 * Any kind not listed here, including a task, is labelled as creating a task.
 */
private fun kindLabel(r: android.content.res.Resources, kind: QuickNotePromotionKind): String = r.getString(
    when (kind) {
        QuickNotePromotionKind.ISSUE -> R.string.work_create_issue
        QuickNotePromotionKind.MESSAGE -> R.string.work_send_message
        QuickNotePromotionKind.DOC -> R.string.work_create_document
        else -> R.string.work_create_task
    },
)

/**
 * A message never reaches this function in practice, but it would fall back to the task-title
 * placeholder.
 */
private fun titlePlaceholder(r: android.content.res.Resources, kind: QuickNotePromotionKind): String = r.getString(
    when (kind) {
        QuickNotePromotionKind.ISSUE -> R.string.work_issue_title
        QuickNotePromotionKind.DOC -> R.string.work_document_title
        else -> R.string.work_task_title
    },
)
