/*
 * Builds the small composables of the team thread screen: the composer's markdown formatting menu,
 * reply previews inside messages and above the composer, reference chips, question cards and
 * link-preview cards. Contract objects come in from callers, helper objects (ReplyPreview,
 * RefChips, ThreadMarkdownEditing) reduce them to a few cases, and each case is turned into a
 * string resource or literal text here. Callers own nearly all state (the draft, the selection
 * set, the submitting flag and error) and get changes back through callbacks. Only the menu's open
 * flag and the asynchronously fetched link preview and its image are held locally.
 */
package work.starlings.android.workspace.team

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import work.starlings.android.R
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.LinkPreview
import work.starlings.contracts.ThreadMessageRef
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadQuestion
import work.starlings.contracts.ThreadQuestionMode

// Small pieces of the team thread.

/** The small formatting toggle for the composer — a menu of markdown aids
 *  (bold, italic, strikethrough, inline code, a link, the lists, a quote, a
 *  fenced block). Every action edits the draft through [ThreadMarkdownEditing]. */
@Composable
fun FormatButton(field: TextFieldValue, onEdit: (TextFieldValue) -> Unit) {
    val c = Starlings.colors
    // Remembered across recompositions; set true by the button, and back to false both on dismiss
    // and before any menu item applies its edit.
    var open by remember { mutableStateOf(false) }
    // Resolved here in composition because stringResource is composable and can't be called from
    // the onClick lambda below; the same pair is handed to every edit.
    val placeholders = ThreadMarkdownEditing.Placeholders(
        stringResource(R.string.thread_bold_text),
        stringResource(R.string.thread_italic_text),
    )
    // Read outside the semantics block, which is not a composable scope, so the label must already
    // be a plain string.
    val formatLabel = stringResource(R.string.thread_format)
    // The outer Box anchors the DropdownMenu to the round button so the menu opens from it.
    Box(contentAlignment = Alignment.TopStart) {
        // clearAndSetSemantics drops the icon's semantics so a screen reader hears only the format
        // label with a button role.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(c.panel, CircleShape)
                .border(1.dp, c.border, CircleShape)
                .clickable(role = Role.Button) { open = true }
                .clearAndSetSemantics {
                    contentDescription = formatLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.TextFormat,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.secondary,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each entry is destructured into action, string id and icon. Indices 0 to 4 are bold,
            // italic, strikethrough, inline code and link; index 5 is the bulleted list, so the
            // divider lands before the list, quote and code-block group. Reordering FORMAT_ITEMS
            // means updating that 5.
            FORMAT_ITEMS.forEachIndexed { index, (action, label) ->
                val (labelRes, icon) = label
                // Inline marks first, block marks after a rule.
                if (index == 5) HorizontalDivider(color = c.border)
                // The click closes the menu, then passes the draft text and current selection
                // bounds to ThreadMarkdownEditing.apply. The returned start and end become the new
                // selection, so an edit may leave a range selected or a bare cursor when they are
                // equal. field is the value captured at the last composition.
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = {
                        open = false
                        val edit = ThreadMarkdownEditing.apply(
                            action,
                            field.text,
                            field.selection.start,
                            field.selection.end,
                            placeholders,
                        )
                        onEdit(
                            TextFieldValue(
                                text = edit.text,
                                selection = TextRange(edit.start, edit.end),
                            ),
                        )
                    },
                    leadingIcon = { Icon(imageVector = icon, contentDescription = null) },
                )
            }
        }
    }
}

/** Menu order of [FormatButton]: each `FormatAction` with its label and icon. */
private val FORMAT_ITEMS: List<Pair<FormatAction, Pair<Int, ImageVector>>> = listOf(
    FormatAction.BOLD to (R.string.thread_bold to Icons.Filled.FormatBold),
    FormatAction.ITALIC to (R.string.thread_italic to Icons.Filled.FormatItalic),
    FormatAction.STRIKETHROUGH to
        (R.string.thread_strikethrough to Icons.Filled.FormatStrikethrough),
    FormatAction.INLINE_CODE to (R.string.thread_inline_code to Icons.Filled.Code),
    FormatAction.LINK to (R.string.thread_link to Icons.Filled.Link),
    FormatAction.BULLETED_LIST to
        (R.string.thread_bulleted_list to Icons.AutoMirrored.Filled.FormatListBulleted),
    FormatAction.NUMBERED_LIST to
        (R.string.thread_numbered_list to Icons.Filled.FormatListNumbered),
    FormatAction.QUOTE to (R.string.thread_quote to Icons.Filled.FormatQuote),
    FormatAction.CODE_BLOCK to (R.string.thread_code_block to Icons.Filled.DataObject),
)

/**
 * Maps the resolved author to display text: an earlier, unnamed message gets a localized fallback,
 * a named author its short name.
 */
@Composable
private fun authorText(preview: ReplyPreview): String = when (val a = preview.author) {
    ReplyPreview.Author.EarlierMessage -> stringResource(R.string.thread_earlier_message)
    is ReplyPreview.Author.Named -> a.shortName
}

/**
 * Text.None yields an empty string, which both callers treat as "no second line": ReplyLine then
 * drops the ": " separator and ReplyContext skips the line's Text.
 */
@Composable
private fun lineText(preview: ReplyPreview): String = when (val t = preview.text) {
    ReplyPreview.Text.None -> ""
    ReplyPreview.Text.Withdrawn -> stringResource(R.string.thread_withdrawn)
    ReplyPreview.Text.Message -> stringResource(R.string.thread_message)
    ReplyPreview.Text.Attachment -> stringResource(R.string.thread_attachment)
    is ReplyPreview.Text.Quote -> t.line
}

/** "Author: line" — the quoted-parent line a reply shows (and its accessibility
 *  label); with [onJump] the whole line taps to the parent. */
@Composable
fun ReplyLine(parent: ThreadMessageWire?, onJump: (() -> Unit)? = null) {
    val c = Starlings.colors
    // parent is nullable and passed straight to ReplyPreview.resolve; the preview cases below come
    // only from that result.
    val preview = ReplyPreview.resolve(parent)
    val answer = authorText(preview)
    val line = lineText(preview)
    // For author text "Ops" and a quote "ship it" the summary is "Ops: ship it"; with Text.None it
    // is just "Ops".
    val summary = if (line.isEmpty()) answer else "$answer: $line"
    // Two layouts: with onJump a tappable panel shows author and line on separate rows; without it
    // a single inert row shows the joined summary.
    if (onJump != null) {
        // The label wraps the joined summary, so a screen reader hears author and line as one
        // phrase even though they are drawn apart.
        val jumpLabel = stringResource(R.string.thread_reply_to_jump, summary)
        // background and clickable come before padding, so the tinted panel and the touch area
        // both include the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.panel, RoundedCornerShape(StarlingsRadius.control))
                .clickable(role = Role.Button, onClick = onJump)
                .clearAndSetSemantics {
                    contentDescription = jumpLabel
                    role = Role.Button
                }
                .padding(horizontal = 9.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = c.secondary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = answer,
                    style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
                    color = c.secondary,
                )
                // The quoted line is omitted when empty and capped at two lines.
                if (line.isNotEmpty()) {
                    Text(
                        text = line,
                        style = StarlingsType.caption2,
                        color = c.secondary,
                        maxLines = 2,
                    )
                }
            }
        }
    } else {
        // The inert row still gets one combined description but no role, since nothing here is
        // clickable.
        val label = stringResource(R.string.thread_reply_to, summary)
        Row(
            modifier = Modifier.clearAndSetSemantics { contentDescription = label },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = c.secondary,
            )
            // Here author and line share one Text, capped at two lines.
            Text(
                text = summary,
                style = StarlingsType.caption2,
                color = c.secondary,
                maxLines = 2,
            )
        }
    }
}

/** The reply indicator above the composer; while editing a reply it names the
 *  parent and offers no cancel button. */
@Composable
fun ReplyContext(parent: ThreadMessageWire?, editingReply: Boolean, onCancel: () -> Unit) {
    val c = Starlings.colors
    // Resolved the same way as in ReplyLine, so both show the same author and line for one parent.
    val preview = ReplyPreview.resolve(parent)
    val answer = authorText(preview)
    val line = lineText(preview)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.elevated, RoundedCornerShape(StarlingsRadius.control))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Reply,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = c.secondary,
        )
        // weight(1f) lets the text column take the remaining width and keeps the cancel box at the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Editing an existing reply uses the "reply to" wording; composing a new one uses
            // "replying to". Both are formatted with the author text.
            Text(
                text = if (editingReply) stringResource(R.string.thread_reply_to, answer) else {
                    stringResource(R.string.thread_replying_to, answer)
                },
                style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = c.secondary,
            )
            if (line.isNotEmpty()) {
                Text(
                    text = line,
                    style = StarlingsType.caption,
                    color = c.secondary,
                    maxLines = 2,
                )
            }
        }
        // The cancel button exists only for a new reply, so onCancel can never fire while
        // editingReply is true.
        if (!editingReply) {
            // Read in composition so the semantics block below receives a plain string.
            val label = stringResource(R.string.thread_cancel_reply)
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(role = Role.Button, onClick = onCancel)
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = c.secondary,
                )
            }
        }
    }
}

/** The pill for a referenced entity: a tap target when its door resolves to a
 *  destination, otherwise an inert pill with no button role. */
@Composable
fun RefChip(ref: ThreadMessageRef, doors: ThreadRefDoors?) {
    val c = Starlings.colors
    val uriHandler = LocalUriHandler.current
    // Known kinds map to localized names; a Literal title is shown verbatim.
    val title = when (val t = RefChips.title(ref)) {
        RefChips.Title.Task -> stringResource(R.string.work_task)
        RefChips.Title.Meeting -> stringResource(R.string.work_kind_meeting)
        RefChips.Title.Issue -> stringResource(R.string.work_issue)
        RefChips.Title.Commit -> stringResource(R.string.thread_ref_commit)
        RefChips.Title.Release -> stringResource(R.string.thread_ref_release)
        is RefChips.Title.Literal -> t.text
    }
    val door = RefChips.door(ref)
    // Task, Issue and Overview doors need doors; when it is null, onClick is null and the chip
    // renders inert. A Web door opens through the URI handler without doors, and runCatching drops
    // any exception from openUri, so a URL no app can open does nothing.
    val onClick: (() -> Unit)? = when (door) {
        is RefChips.Door.Task -> doors?.let { d -> { d.openTask(door.id) } }
        is RefChips.Door.Issue -> doors?.let { d -> { d.openIssue(door.owner, door.repo, door.number) } }
        // The overview callback is taken from doors directly instead of being wrapped in a new
        // lambda.
        RefChips.Door.Overview -> doors?.showOverview
        is RefChips.Door.Web -> {
            { runCatching { uriHandler.openUri(door.url) } }
        }
        // No destination: the chip is inert.
        RefChips.Door.None -> null
    }
    // Issue, pull, commit and release labels embed the title; task, run, decision and goal use
    // fixed strings; any other kind falls back to the bare title. It is only applied when the chip
    // is clickable.
    val openLabel = when (ref.kind) {
        ThreadMessageRefKind.TASK -> stringResource(R.string.thread_ref_open_task)
        ThreadMessageRefKind.ISSUE -> stringResource(R.string.thread_ref_open_issue, title)
        ThreadMessageRefKind.PULL -> stringResource(R.string.thread_ref_open_pull, title)
        ThreadMessageRefKind.COMMIT -> stringResource(R.string.thread_ref_open_commit, title)
        ThreadMessageRefKind.RUN -> stringResource(R.string.thread_ref_open_run)
        ThreadMessageRefKind.RELEASE -> stringResource(R.string.thread_ref_open_release, title)
        ThreadMessageRefKind.DECISION -> stringResource(R.string.thread_ref_show_decisions)
        ThreadMessageRefKind.GOAL -> stringResource(R.string.thread_ref_show_goals)
        else -> title
    }
    // The 44dp minimum gives a touch target larger than the visible pill; the border sits on the
    // Text so the pill hugs the title.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 44.dp)
            .then(
                if (onClick != null) {
                    // Click handling and the combined label are attached only when there is
                    // somewhere to go. The inert pill keeps the Text's own semantics, so it is
                    // read as its title with no button role.
                    Modifier
                        .clickable(role = Role.Button, onClick = onClick)
                        .clearAndSetSemantics {
                            contentDescription = openLabel
                            role = Role.Button
                        }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Accent colour and medium weight mark a tappable chip; inert chips use the secondary
        // colour at normal weight.
        Text(
            text = title,
            style = StarlingsType.caption.copy(
                fontWeight = if (onClick != null) FontWeight.Medium else FontWeight.Normal,
            ),
            color = if (onClick != null) c.accentMark else c.secondary,
            modifier = Modifier
                .border(1.dp, c.secondary.copy(alpha = 0.3f), CircleShape)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/** The interactive question card (a message whose attachment is a question), or
 *  — once answered — the read-only answer summary. A single-choice option
 *  submits on tap; a multiple-choice question submits through its button. */
@Composable
fun QuestionCard(
    question: ThreadQuestion,
    askedBy: String,
    answer: ThreadMessageWire?,
    selected: Set<String>,
    submitting: Boolean,
    error: String?,
    onSelect: (String, Boolean) -> Unit,
    onSubmit: () -> Unit,
) {
    val c = Starlings.colors
    val cardLabel = stringResource(R.string.thread_question)
    // Plain semantics rather than clearAndSetSemantics labels the card while its texts and option
    // rows keep their own accessibility nodes.
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(c.panel, RoundedCornerShape(StarlingsRadius.card))
            .semantics { contentDescription = cardLabel }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(
            text = stringResource(R.string.thread_asked_by, askedBy),
            style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = c.primary,
        )
        // The hint follows the question mode: choose one for SINGLE, choose all that apply
        // otherwise.
        Text(
            text = stringResource(
                if (question.mode == ThreadQuestionMode.SINGLE) R.string.thread_choose_one
                else R.string.thread_choose_all,
            ),
            style = StarlingsType.caption,
            color = c.secondary,
        )
        // The read-only summary needs both an answer message and its questionAnswer; an answer
        // without questionAnswer falls through to the interactive options.
        val questionAnswer = answer?.questionAnswer
        if (answer != null && questionAnswer != null) {
            // A withdrawn answer shows only the withdrawn note, with no option labels and no way
            // to answer again.
            if (answer.isWithdrawn()) {
                Text(
                    text = stringResource(R.string.thread_answer_withdrawn),
                    style = StarlingsType.caption,
                    color = c.secondary,
                )
            } else {
                // Names the answerer by short name, with the send time formatted by clock.
                Text(
                    text = stringResource(
                        R.string.thread_answered_by,
                        answer.senderShortName,
                        clock(answer.sentAt),
                    ),
                    style = StarlingsType.caption,
                    color = c.secondary,
                )
                // Lists the labels carried in the answer itself, not question.options, each with a
                // check mark.
                for (label in questionAnswer.optionLabels) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = c.accentMark,
                        )
                        Text(label, style = StarlingsType.subheadline, color = c.primary)
                    }
                }
            }
        } else {
            for (option in question.options) {
                // Selection is hoisted: a row is selected when its option id is in the caller's
                // set.
                val isSelected = option.id in selected
                // Both this when and the role below cover SINGLE and MULTIPLE with no else, so
                // adding a mode forces both to be updated.
                val indicatorIcon = when (question.mode) {
                    ThreadQuestionMode.SINGLE ->
                        if (isSelected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked
                    ThreadQuestionMode.MULTIPLE ->
                        if (isSelected) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank
                }
                val rowShape = RoundedCornerShape(StarlingsRadius.control)
                val optionRole = when (question.mode) {
                    ThreadQuestionMode.SINGLE -> Role.RadioButton
                    ThreadQuestionMode.MULTIPLE -> Role.Checkbox
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(
                            if (isSelected) c.elevated else c.canvas,
                            rowShape,
                        )
                        .border(1.dp, if (isSelected) c.primary else c.border, rowShape)
                        .clickable(enabled = !submitting, role = optionRole) {
                            // Single choice selects and submits in one tap. onSelect runs before
                            // onSubmit, so the caller must apply the selection synchronously for
                            // the submit to see it.
                            if (question.mode == ThreadQuestionMode.SINGLE) {
                                onSelect(option.id, true)
                                onSubmit()
                            } else {
                                // Multiple choice toggles: the new state is the opposite of
                                // isSelected as captured at this composition.
                                onSelect(option.id, !isSelected)
                            }
                        }
                        .clearAndSetSemantics {
                            contentDescription = option.label
                            this.selected = isSelected
                            role = optionRole
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = indicatorIcon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (isSelected) c.accentMark else c.secondary,
                    )
                    Text(
                        text = option.label,
                        style = StarlingsType.body,
                        color = c.primary,
                    )
                }
            }
            // The "question.empty" code becomes the localized "choose at least one" text; any
            // other error string is shown as given.
            if (!error.isNullOrEmpty()) {
                Text(
                    text = if (error == "question.empty") stringResource(R.string.thread_choose_at_least_one)
                    else error,
                    style = StarlingsType.footnote,
                    color = c.danger,
                )
            }
            // Multiple choice submits through a button enabled only with at least one selection
            // and no submit in flight; its label switches to the submitting text. Single choice
            // has no button, only a submitting note while busy.
            if (question.mode == ThreadQuestionMode.MULTIPLE) {
                FilledButton(
                    text = stringResource(
                        if (submitting) R.string.thread_submitting else R.string.thread_submit_answer,
                    ),
                    onClick = onSubmit,
                    enabled = selected.isNotEmpty() && !submitting,
                )
            } else if (submitting) {
                Text(
                    text = stringResource(R.string.thread_submitting),
                    style = StarlingsType.footnote,
                    color = c.secondary,
                )
            }
        }
    }
}

/** A link-preview card for a message — an optional image, the site, its title
 *  and its description — fetched through [ThreadStore.linkPreview], or nothing
 *  while it loads, when the preview has neither title nor description, or when
 *  its URL isn't https. The whole card opens the URL. */
@Composable
fun MessageLinkCard(text: String, store: ThreadStore) {
    val c = Starlings.colors
    // The fetch runs in a coroutine keyed on text, so a changed text relaunches it and leaving
    // composition cancels it.
    val preview by produceState<LinkPreview?>(initialValue = null, text) {
        value = store.linkPreview(text)
    }
    // Returning early from a composable emits nothing, so the card stays absent until a preview
    // arrives, or for good if linkPreview yields null.
    val link = preview ?: return
    val title = link.title
    val description = link.description
    // A preview with neither title nor description is not shown at all, even with an image.
    if (title.isNullOrEmpty() && description.isNullOrEmpty()) return
    if (!link.url.startsWith("https://")) return // only ever tap to https pages
    val uriHandler = LocalUriHandler.current
    // The preview image, decoded off the main thread; null while loading or
    // when there is none.
    val imageUrl = link.imageUrl
    // Keyed on imageUrl; an empty URL or null bytes from previewImage leave the bitmap null.
    val image by produceState<ImageBitmap?>(initialValue = null, imageUrl) {
        if (imageUrl.isNullOrEmpty()) {
            value = null
            return@produceState
        }
        val bytes = store.previewImage(imageUrl) ?: run {
            value = null
            return@produceState
        }
        // decodeByteArray returns null for bytes it can't decode, so a bad image leaves the
        // placeholder box showing the field colour.
        value = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }
    val shape = RoundedCornerShape(StarlingsRadius.control)
    // The whole card is a button that opens the URL, with an accent rail on its
    // leading edge.
    Row(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(c.elevated, shape)
            .clickable(role = Role.Button) { runCatching { uriHandler.openUri(link.url) } },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The Row's IntrinsicSize.Min height is what bounds this fillMaxHeight, so the rail
        // matches the text column's height, inset 4dp at top and bottom.
        Box(
            modifier = Modifier
                .padding(vertical = 4.dp, horizontal = 0.dp)
                .width(3.dp)
                .fillMaxHeight()
                .background(c.accent.copy(alpha = 0.55f), RoundedCornerShape(1.5.dp)),
        )
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The preview image fills the card's width at a fixed 1.91:1 aspect,
            // cropped; without an image URL the card stays text-only.
            if (!imageUrl.isNullOrEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.91f) // the field colour shows until the image lands
                        .clip(RoundedCornerShape(StarlingsRadius.field))
                        .background(c.field)
                        .padding(bottom = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // An empty alt text is treated as missing, so the image then has no content
                    // description.
                    image?.let { bitmap ->
                        val altDescription = link.imageAlt?.takeIf { it.isNotEmpty() }
                        Image(
                            bitmap = bitmap,
                            contentDescription = altDescription,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // Falls back to the domain when the site name is null or empty.
            Text(
                text = link.siteName.takeUnless { it.isNullOrEmpty() } ?: link.domain,
                style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
                color = c.secondary,
            )
            // Title and description each appear only when non-empty, capped at two lines with an
            // ellipsis.
            if (!title.isNullOrEmpty()) {
                Text(
                    text = title,
                    style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = c.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (!description.isNullOrEmpty()) {
                Text(
                    text = description,
                    style = StarlingsType.caption,
                    color = c.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
