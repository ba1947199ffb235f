/*
 * Two bottom sheets for a quick note on the home screen. The first is an editing drawer that saves
 * the body and offers file, copy and delete actions. The second is a filing sheet that turns the
 * note into a task, an issue or a message. Both keep their form state in Compose state and run the
 * suspending callbacks in a coroutine from rememberCoroutineScope; the save and file confirm
 * actions dismiss only after their callback succeeds. The filing sheet loads its destination lists
 * once per note, and QuickNoteFiling decides which fields apply and when the confirm pill is
 * enabled. Private helpers draw the shared header bar, action rows, the kind picker and selectable
 * option rows.
 */
package work.starlings.android.workspace.home

import android.content.ClipData
import android.content.ClipboardManager
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.Search
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNotePromotionKind

/** The editing drawer for a quick note: the body as one editable field, plus
 *  the file, copy and delete actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickNoteDrawer(
    note: QuickNote,
    saving: Boolean,
    error: String?,
    save: suspend (String) -> Boolean,
    file: () -> Unit,
    delete: () -> Unit,
    dismiss: () -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Keyed on note.id, so the draft survives rotation but starts again from the stored body when
    // the drawer is shown for a different note.
    var text by rememberSaveable(note.id) { mutableStateOf(note.body) }
    val trimmed = text.trim()
    // Save is offered only for a real change: the trimmed draft must be non-empty, must differ
    // from the stored body, and no save may be in flight. For example, a body of "Call back"
    // edited to "Call back  " trims back to the body, so save stays disabled.
    val dirty = trimmed.isNotEmpty() && trimmed != note.body && !saving

    val view = LocalView.current
    HapticWhenSet(Haptic.ERROR, error)

    // The check uses the value of dirty from the composition that built this lambda, so a tap
    // while disabled does nothing; the draft is trimmed again at launch so the saved text is the
    // trimmed one.
    val doSave = {
        if (dirty) {
            scope.launch {
                // Close only once the save has succeeded.
                if (save(text.trim())) {
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    dismiss()
                }
            }
        }
    }

    // Uses the default sheet state, which allows a partially expanded stop, unlike the filing
    // sheet below.
    val sheetState = rememberModalBottomSheetState()
    // A swipe or scrim tap calls dismiss directly, without saving the draft.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheetState, containerColor = colors.canvas) {
        Column(
            modifier = Modifier.navigationBarsPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // While a save runs, the confirm label switches to the saving string and dirty is
            // false, so a second tap cannot start a parallel save.
            DrawerBar(
                title = stringResource(R.string.home_note),
                confirm = stringResource(if (saving) R.string.home_saving else R.string.home_save),
                enabled = dirty,
                onClose = dismiss,
                onConfirm = doSave,
            )
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Multi-line with at least eight lines; every keystroke updates text and so
                // recomputes trimmed and dirty.
                StarlingsField(
                    value = text,
                    onChange = { text = it },
                    placeholder = stringResource(R.string.home_note_prompt),
                    accessibilityLabel = stringResource(R.string.home_note),
                    capitalization = KeyboardCapitalization.Sentences,
                    singleLine = false,
                    minLines = 8,
                )

                ListSection(null) {
                    ActionRow(
                        icon = Icons.Outlined.MoveToInbox,
                        title = stringResource(R.string.home_file_note),
                    ) {
                        // Closes the drawer first, then hands over to file; this path does not
                        // save any unsaved edit in text.
                        dismiss()
                        file()
                    }
                    ActionRow(
                        icon = Icons.Outlined.ContentCopy,
                        title = stringResource(R.string.home_copy),
                    ) {
                        // getSystemService may return null, hence the safe call; the copied text
                        // is the stored note.body, not the unsaved draft.
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("note", note.body))
                    }
                    ActionRow(
                        icon = Icons.Outlined.Delete,
                        title = stringResource(R.string.home_delete),
                        danger = true,
                        divider = false,
                    ) {
                        // delete runs before dismiss, and this drawer asks for no confirmation
                        // first.
                        delete()
                        dismiss()
                    }
                }

                // error comes from the caller, so it stays visible until the caller clears it.
                if (error != null) {
                    Text(error, color = colors.danger, style = StarlingsType.caption)
                }
            }
        }
    }
}

/** Files a quick note as a task, an issue or a message. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FileQuickNoteSheet(
    note: QuickNote,
    load: suspend () -> HomeModel.FilingOptions,
    file: suspend (QuickNotePromotionKind, CrmSubjectWire?, String, String?) -> Unit,
    dismiss: () -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()

    // Task is the default kind.
    var kind by remember { mutableStateOf(QuickNotePromotionKind.TASK) }
    // Null until load returns; every reader falls back to an empty list or set meanwhile.
    var options by remember { mutableStateOf<HomeModel.FilingOptions?>(null) }
    // True from the first composition until the load finishes or fails; it feeds canFile and the
    // loading placeholders.
    var loading by remember { mutableStateOf(true) }
    var filing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val view = LocalView.current
    HapticWhenSet(Haptic.ERROR, error)

    // projectKey holds QuickNoteFiling.key of the chosen subject and threadId the chosen thread
    // id; an empty string means nothing is chosen.
    var projectKey by remember { mutableStateOf("") }
    var threadId by remember { mutableStateOf("") }
    // Pre-filled with the note's first line; saveable so it survives rotation.
    var title by rememberSaveable(note.id) { mutableStateOf(QuickNoteFiling.firstLine(note.body)) }
    // One query string serves both the subject and the conversation lists, and it is cleared on
    // every kind change.
    var search by remember { mutableStateOf("") }

    // Load the filing options once per note. Cancellation propagates; any other
    // failure becomes the error line on the sheet.
    LaunchedEffect(note.id) {
        try {
            options = load()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The API error's sentence is preferred for display, falling back to the exception
            // message, which may itself be null and so leave no error line.
            error = (e as? StarlingsApiError)?.sentence ?: e.message
        }
        // Reached after both success and ordinary failure, so the loading state ends either way; a
        // cancellation rethrows before this line.
        loading = false
    }

    // The last argument tells canFile the sheet is busy, so filing stays disabled while options
    // load or a filing is in flight; the checks on kind, subject, thread and title are made inside
    // QuickNoteFiling.
    val canFile = QuickNoteFiling.canFile(
        kind,
        projectKey,
        threadId,
        title,
        filing || loading,
    )

    val doFile = {
        if (canFile) {
            scope.launch {
                // Set inside the coroutine before file suspends, so the next composition shows the
                // filing label and canFile turns false, blocking a second tap.
                filing = true
                error = null
                try {
                    // The subject is found with the same key used for selection; when projectKey
                    // is empty or matches no loaded subject, null is passed.
                    val subject = options?.subjects?.firstOrNull { QuickNoteFiling.key(it) == projectKey }
                    // An empty thread id is passed as null rather than as an empty string.
                    file(kind, subject, title, threadId.ifEmpty { null })
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    // Reached only when file returns without throwing.
                    dismiss()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = (e as? StarlingsApiError)?.sentence ?: e.message
                }
                // Cleared after success and after ordinary failure alike, so a failed attempt can
                // be retried; a cancellation skips it.
                filing = false
            }
        }
    }

    // Opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheetState, containerColor = colors.canvas) {
        Column(
            modifier = Modifier.navigationBarsPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The when tests filing first, so the in-progress label wins over the kind label; any
            // kind other than issue or message is labelled as a task.
            DrawerBar(
                title = stringResource(R.string.home_file_quick_note),
                confirm = stringResource(
                    when {
                        filing -> R.string.home_filing
                        kind == QuickNotePromotionKind.ISSUE -> R.string.home_create_issue
                        kind == QuickNotePromotionKind.MESSAGE -> R.string.home_send_message
                        else -> R.string.home_create_task
                    },
                ),
                enabled = canFile,
                onClose = dismiss,
                onConfirm = doFile,
            )
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The note being filed, kept in view.
                Text(
                    note.body,
                    color = colors.secondary,
                    style = StarlingsType.body,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )

                // Switching kind clears every kind-specific choice.
                KindPicker(kind = kind, onPick = { next ->
                    if (next != kind) {
                        // title is left as it is, so the prefilled first line carries across
                        // kinds, while the subject, thread and query reset; picking the current
                        // kind again changes nothing.
                        kind = next
                        projectKey = ""
                        threadId = ""
                        search = ""
                    }
                })

                // QuickNoteFiling decides which kinds need a subject; the header names the project
                // noun only for issues.
                if (QuickNoteFiling.needsSubject(kind)) {
                    val isIssue = kind == QuickNotePromotionKind.ISSUE
                    // Filtering by kind and query happens in QuickNoteFiling; before options load
                    // it receives an empty list.
                    val offered = QuickNoteFiling.offered(
                        options?.subjects.orEmpty(), kind, search,
                    )
                    // Subject kinds are named in the workspace's own vocabulary.
                    val names = LocalKindNames.current
                    val projectName = SubjectKindNames.mid(names.project.singular)
                    val projectHeader =
                        if (isIssue)
                            stringResource(
                                R.string.home_file_under_project,
                                projectName,
                            )
                        else stringResource(R.string.home_file_under)
                    ListSection(projectHeader) {
                        ListRow(withDivider = true) {
                            StarlingsField(
                                value = search,
                                onChange = { search = it },
                                placeholder = if (loading) stringResource(R.string.home_loading) else when {
                                    isIssue ->
                                        stringResource(
                                            R.string.home_choose_project,
                                            SubjectKindNames.withArticle(names.project.singular),
                                        )
                                    else ->
                                        stringResource(
                                            R.string.home_choose_subject,
                                            SubjectKindNames.withArticle(names.project.singular),
                                            SubjectKindNames.mid(names.lead.singular),
                                        )
                                },
                                accessibilityLabel = stringResource(R.string.home_subject),
                            )
                        }
                        // The empty-state row waits for loading to end, so an in-flight load is
                        // not reported as having no destinations; a failed load also ends loading
                        // and leaves options null, so this row shows then too.
                        if (!loading && offered.isEmpty()) {
                            ListRow {
                                Text(
                                    stringResource(R.string.home_no_destinations),
                                    color = colors.secondary,
                                    style = StarlingsType.body,
                                )
                            }
                        }
                        // At most 40 subjects are drawn; narrowing the query reaches the rest.
                        for ((i, subject) in offered.take(40).withIndex()) {
                            val token = QuickNoteFiling.key(subject)
                            // PROJECT uses the workspace's project noun, ORGANIZATION a fixed
                            // partner string, and every other kind the lead noun.
                            val kindLabel = when (subject.kind) {
                                CrmSubjectKind.PROJECT -> names.project.singular
                                CrmSubjectKind.ORGANIZATION ->
                                    stringResource(R.string.home_kind_partner)
                                else -> names.lead.singular
                            }
                            // Selection compares key, while starring checks stateKey against the
                            // starred set, so the two come from different functions. A divider
                            // goes under each drawn row but the last: with 50 offered, 40 are
                            // drawn and rows 0 to 38 get one.
                            OptionRow(
                                title = subject.title,
                                context = kindLabel,
                                subtitle = subject.subtitle.orEmpty(),
                                starred = QuickNoteFiling.stateKey(subject) in (options?.starred ?: emptySet()),
                                selected = token == projectKey,
                                divider = i < minOf(offered.size, 40) - 1,
                                onClick = { projectKey = token },
                            )
                        }
                    }
                }

                // The conversation list is shown only for the message kind.
                if (kind == QuickNotePromotionKind.MESSAGE) {
                    // A blank query shows every loaded thread; otherwise Search.matches tests the
                    // query against the thread's display title, with an empty second field.
                    val offered = (options?.threads ?: emptyList()).filter {
                        search.isBlank() || Search.matches(search, HomeWorkText.threadTitle(context, it), "")
                    }
                    ListSection(stringResource(R.string.home_send_to)) {
                        ListRow(withDivider = true) {
                            StarlingsField(
                                value = search,
                                onChange = { search = it },
                                placeholder = stringResource(
                                    if (loading) R.string.home_loading
                                    else R.string.home_choose_conversation,
                                ),
                                accessibilityLabel = stringResource(R.string.home_conversation),
                            )
                        }
                        if (!loading && offered.isEmpty()) {
                            ListRow {
                                Text(
                                    stringResource(R.string.home_no_conversations),
                                    color = colors.secondary,
                                    style = StarlingsType.body,
                                )
                            }
                        }
                        // Same 40-row cap and last-row divider rule as the subject list; thread
                        // rows carry no context, subtitle or star.
                        for ((i, thread) in offered.take(40).withIndex()) {
                            OptionRow(
                                title = HomeWorkText.threadTitle(context, thread),
                                context = "",
                                subtitle = "",
                                starred = false,
                                selected = thread.id == threadId,
                                divider = i < minOf(offered.size, 40) - 1,
                                onClick = { threadId = thread.id },
                            )
                        }
                    }
                }

                // The title field appears only for kinds where QuickNoteFiling needs a title; the
                // header names the issue title for issues and the task title otherwise.
                if (QuickNoteFiling.needsTitle(kind)) {
                    ListSection(
                        if (kind == QuickNotePromotionKind.ISSUE)
                            stringResource(R.string.home_issue_title)
                        else stringResource(R.string.home_task_title),
                    ) {
                        ListRow {
                            StarlingsField(
                                value = title,
                                onChange = { title = it },
                                placeholder = stringResource(R.string.home_title),
                                capitalization = KeyboardCapitalization.Sentences,
                            )
                        }
                    }
                }

                // One line covers both a load failure and the latest filing failure; starting a
                // filing clears it first.
                error?.let {
                    Text(it, color = colors.danger, style = StarlingsType.caption)
                }
            }
        }
    }
}

/** The drawer header: a close button, a centred title and an accent confirm pill. */
@Composable
private fun DrawerBar(
    title: String,
    confirm: String,
    enabled: Boolean,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Starlings.colors
    val close = stringResource(R.string.home_close)
    // All three children share one Box, aligned start, centre and end, so the title stays centred
    // whatever the widths of the two buttons.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // clickable gives the touch target and ripple, while clearAndSetSemantics replaces the
        // button's semantics with one labelled button whose action also calls onClose.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(36.dp)
                .background(colors.elevated, CircleShape)
                .clickable(role = Role.Button, onClick = onClose)
                // The glyph is decoration; the button is announced by one label.
                .clearAndSetSemantics {
                    contentDescription = close
                    role = Role.Button
                    // Returning true reports the accessibility click as handled.
                    onClick { onClose(); true }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                tint = colors.secondary,
                modifier = Modifier.size(18.dp),
            )
        }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            color = colors.primary,
            style = StarlingsType.headline,
        )
        // Modifier order matters here: alpha dims the whole pill when disabled, the background is
        // drawn before the padding so the accent fills the padded pill, and clickable with enabled
        // false ignores taps.
        Text(
            confirm,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .alpha(if (enabled) 1f else 0.4f)
                .background(colors.accent, CircleShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onConfirm)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.accentInk,
            style = StarlingsType.headline,
        )
    }
}

/**
 * A tappable list row with a leading icon and a label; danger tints both with the danger colour,
 * and divider controls the row's bottom rule.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    title: String,
    danger: Boolean = false,
    divider: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Starlings.colors
    val tint = if (danger) colors.danger else colors.primary
    ListRow(
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        withDivider = divider,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative: the text beside it is the label.
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
            Text(title, color = tint, style = StarlingsType.body)
        }
    }
}

/** Segmented picker for the kind a quick note is filed as. */
@Composable
private fun KindPicker(kind: QuickNotePromotionKind, onPick: (QuickNotePromotionKind) -> Unit) {
    val colors = Starlings.colors
    val group = stringResource(R.string.home_destination)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.field, RoundedCornerShape(10.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One segment per entry in QuickNoteFiling.kinds, in that order; any kind other than issue
        // or message gets the task label.
        for (entry in QuickNoteFiling.kinds) {
            val label = stringResource(
                when (entry) {
                    QuickNotePromotionKind.ISSUE -> R.string.home_kind_issue
                    QuickNotePromotionKind.MESSAGE -> R.string.home_kind_message
                    else -> R.string.home_kind_task
                },
            )
            val on = entry == kind
            // weight(1f) gives each segment an equal share of the row, and the selected one is
            // drawn in the elevated colour over the field background.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 32.dp)
                    .background(if (on) colors.elevated else colors.field, RoundedCornerShape(8.dp))
                    .clickable(role = Role.Tab, onClick = { onPick(entry) })
                    .clearAndSetSemantics {
                        // Each segment is announced as the group label followed by its own, as a
                        // tab whose selected flag tracks the current kind.
                        contentDescription = "$group: $label"
                        role = Role.Tab
                        selected = on
                        onClick { onPick(entry); true }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = colors.primary,
                    style = StarlingsType.subheadline.copy(
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}

/**
 * A selectable radio-style row for one destination: an optional star, a title line, a caption
 * line, and a check mark when selected.
 */
@Composable
private fun OptionRow(
    title: String,
    context: String,
    subtitle: String,
    starred: Boolean,
    selected: Boolean,
    divider: Boolean,
    onClick: () -> Unit,
) {
    val colors = Starlings.colors
    val starredRow = stringResource(R.string.home_starred)
    // Empty parts are dropped before joining, so no stray commas are read. For a starred project
    // with no subtitle, the description is the title, the starred string and the project noun,
    // joined with commas.
    ListRow(
        modifier = Modifier
            .clickable(role = Role.RadioButton, onClick = onClick)
            .clearAndSetSemantics {
                // One description per row: title, starred, context and subtitle.
                contentDescription = listOf(
                    title,
                    if (starred) starredRow else "",
                    context,
                    subtitle,
                ).filter { it.isNotEmpty() }.joinToString(", ")
                // Announced as a radio button carrying selected, so the check mark needs no label
                // of its own.
                role = Role.RadioButton
                this.selected = selected
                this.onClick { onClick(); true }
            },
        withDivider = divider,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (starred) {
                // Decorative: the row's combined description carries "Starred".
                Icon(
                    Icons.Filled.Star,
                    contentDescription = null,
                    tint = colors.secondary,
                    modifier = Modifier.size(12.dp),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    title,
                    color = colors.primary,
                    style = StarlingsType.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // context and subtitle share one caption joined by a middle dot; when both are
                // empty, as on conversation rows, no caption line is drawn.
                val secondary = listOf(context, subtitle)
                    .filter { it.isNotEmpty() }
                    .joinToString(" \u00b7 ")
                if (secondary.isNotEmpty()) {
                    Text(
                        secondary,
                        color = colors.secondary,
                        style = StarlingsType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Decorative like the star; the row's selected semantics carries the state.
            if (selected) {
                Icon(Icons.Outlined.Check, contentDescription = null, tint = colors.accent, modifier = Modifier.size(18.dp))
            }
        }
    }
}
