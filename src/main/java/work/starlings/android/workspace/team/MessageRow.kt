package work.starlings.android.workspace.team

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.MarkdownBlock
import work.starlings.android.R
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast
import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadMessageAttachment
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire

/**
 * One message: the sender's face and name (unless it continues the one above), the parent it
 * replies to, its body and trays, and its reactions. Holding it opens its menu: quick reactions,
 * reply, copy, edit and withdraw (your own), mark as decision, save as a quick note. An agent's
 * face opens its manifest card.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun MessageRow(
    message: ThreadMessageWire,
    grouped: Boolean,
    peer: PeerWire?,
    agent: Boolean,
    quoted: Boolean,
    hideProgressCount: Boolean,
    quotedMessage: ThreadMessageWire?,
    flashed: Boolean,
    onJumpToParent: (() -> Unit)?,
    onReply: (() -> Unit)?,
    onMarkAsDecision: (() -> Unit)?,
    onSaveAsQuickNote: () -> Unit,
    approveRelease: @Composable () -> Unit,
    trailingSlot: @Composable (ThreadMessageWire) -> Unit,
    content: @Composable () -> Unit,
    onReaction: (String) -> Unit,
    onEdit: () -> Unit,
    onWithdraw: () -> Unit,
) {
    val colors = Starlings.colors
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    var confirmWithdraw by remember { mutableStateOf(false) }
    var card by remember { mutableStateOf(false) }
    val withdrawn = message.isWithdrawn()
    val name = peer?.displayName ?: message.senderName ?: message.senderShortName
    Row(
        Modifier.fillMaxWidth()
            .background(if (flashed) colors.selected else Color.Transparent)
            .combinedClickable(onLongClickLabel = stringResource(R.string.thread_options), onLongClick = { if (!withdrawn) menu = true }, onClick = {})
            .padding(start = 16.dp, end = 16.dp, top = if (grouped) 2.dp else 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val about = stringResource(R.string.team_about_peer, name)
        Box(Modifier.width(36.dp).then(if (agent && !grouped) Modifier.clickable(onClickLabel = about) { card = true } else Modifier)) {
            if (!grouped) {
                if (peer != null) PeerFace(peer, peer.dot(), diameter = 36.dp) else AddressFace(message.senderEmail, name, diameter = 36.dp)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!grouped) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = colors.primary, style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    Text(clock(message.sentAt), color = colors.secondary, style = StarlingsType.caption)
                    message.via?.let { Text(stringResource(R.string.thread_via, it), color = colors.secondary, style = StarlingsType.caption) }
                }
            }
            if (message.replyToMessageId != null) ReplyLine(quotedMessage, onJumpToParent)
            if (withdrawn) {
                Text(stringResource(R.string.thread_withdrawn), color = colors.secondary, style = StarlingsType.body.copy(fontStyle = FontStyle.Italic))
            } else {
                content()
                if (message.editedAt != null) Text(stringResource(R.string.thread_edited), color = colors.secondary, style = StarlingsType.caption2)
            }
            approveRelease()
            message.reactions?.takeIf { it.isNotEmpty() }?.let { reactions ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    reactions.forEach { reaction ->
                        val label = stringResource(R.string.thread_react_with, reactionName(reaction.emoji))
                        Text(
                            if (hideProgressCount && reaction.count == 1L) reaction.emoji else "${reaction.emoji} ${reaction.count}",
                            Modifier.clip(CircleShape)
                                .background(if (reaction.isMine) colors.selected else colors.panel)
                                .border(1.dp, colors.border, CircleShape)
                                .clickable(role = Role.Button) { onReaction(reaction.emoji) }
                                .semantics { contentDescription = label }
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            colors.primary,
                            style = StarlingsType.caption,
                        )
                    }
                }
            }
            if (quoted) trailingSlot(message)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                fun pick(action: () -> Unit) { menu = false; action() }
                ThreadTranscript.quickReactions(agent).forEach { emoji ->
                    DropdownMenuItem(text = { Text("$emoji  " + stringResource(R.string.thread_react_with, reactionName(emoji))) }, onClick = { pick { onReaction(emoji) } })
                }
                onReply?.let { DropdownMenuItem(text = { Text(stringResource(R.string.thread_reply)) }, onClick = { pick(it) }) }
                if (message.text.isNotEmpty()) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.thread_copy)) }, onClick = { pick { clipboard.setText(AnnotatedString(message.text)) } })
                }
                if (message.isMine && message.type == ThreadMessageType.TEXT) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.thread_edit)) }, onClick = { pick(onEdit) })
                    DropdownMenuItem(text = { Text(stringResource(R.string.thread_withdraw), color = colors.danger) }, onClick = { pick { confirmWithdraw = true } })
                }
                onMarkAsDecision?.let { DropdownMenuItem(text = { Text(stringResource(R.string.thread_mark_as_decision)) }, onClick = { pick(it) }) }
                if (message.offersSaveAsQuickNote) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.thread_save_as_quick_note)) }, onClick = { pick(onSaveAsQuickNote) })
                }
            }
        }
    }
    if (confirmWithdraw) {
        AlertDialog(
            onDismissRequest = { confirmWithdraw = false },
            title = { Text(stringResource(R.string.thread_withdraw_title)) },
            text = { Text(stringResource(R.string.thread_withdraw_body)) },
            confirmButton = { PlainButton(stringResource(R.string.thread_withdraw), { confirmWithdraw = false; onWithdraw() }, color = colors.danger) },
            dismissButton = { PlainButton(stringResource(R.string.thread_cancel), { confirmWithdraw = false }) },
        )
    }
    // An agent's face opens its profile card: the manifest it published and what it is doing.
    if (card) AgentManifests.cardAgent(message.senderEmail, LocalTeamStore.current?.roster?.agents.orEmpty())?.let { shown ->
        Dialog({ card = false }) {
            AgentManifestCard(shown.displayName, shown.manifest!!, shown.activity, Modifier.background(colors.elevated, RoundedCornerShape(StarlingsRadius.card)).padding(16.dp))
        }
    }
}

/** A message's body: its markdown, or the plain text. */
@Composable
internal fun AnswerBody(text: String, markdown: List<MarkdownBlock>, renderMarkdown: Boolean) {
    if (renderMarkdown) MarkdownText(text, emptyList(), blocks = markdown)
    else Text(text, color = Starlings.colors.primary, style = StarlingsType.body)
}

/** The quick reaction kept under an agent's last finished answer until you react to it. */
@Composable
internal fun RowPersistence(id: String, store: ThreadStore) {
    val scope = rememberCoroutineScope()
    val message = store.messages.firstOrNull { it.id == id } ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ThreadTranscript.quickReactions(fromAgent = true).forEach { emoji ->
            val label = stringResource(R.string.thread_react_with, reactionName(emoji))
            PlainButton(emoji, { scope.launch { store.react(message, emoji) } }, Modifier.semantics { contentDescription = label }, Starlings.colors.primary)
        }
    }
}

/** A sent file: its picture when it is one, its name and size; tapping opens it. */
@Composable
internal fun AttachmentView(file: ThreadMessageAttachment, store: ThreadStore, actions: (String) -> Set<AttachmentAction>) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val offered = actions(file.name)
    val picture by produceState<ImageBitmap?>(store.pictures.get(file.id), file.id) {
        if (value != null || AttachmentAction.PREVIEW !in offered) return@produceState
        value = try {
            attachmentPicture(store.attachmentData(file))?.also { store.pictures.put(file.id, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
    Column(
        Modifier.clickable(enabled = AttachmentAction.OPEN in offered, role = Role.Button) {
            scope.launch { openAttachment(store, file, context) { toast(it, ToastTone.DANGER) } }
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        picture?.let { Image(it, file.name, Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(StarlingsRadius.control))) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AttachFile, null, Modifier.size(16.dp), tint = colors.secondary)
            Text(file.name, color = colors.primary, style = StarlingsType.footnote)
            Text(Formatter.formatShortFileSize(context, file.bytes), color = colors.secondary, style = StarlingsType.caption)
        }
    }
}
