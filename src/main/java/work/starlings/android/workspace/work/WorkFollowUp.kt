/*
 * Shows a follow-up mail in a sheet, lets the user pick which of its tasks to accept, then approve
 * or dismiss it. On approval the selection splits the tasks into accepted and declined, the sheet
 * closes, and the store approves inside store.act. The mail the store returns is then opened
 * through openDraft, which builds the draft with FollowUpMail.draft and may put the body on the
 * clipboard. The task selection lives only in this composition and resets when the item's key
 * changes.
 */
package work.starlings.android.workspace.work

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.toast
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.InboxFollowUpItem

@Composable
fun FollowUpSheet(store: WorkStore, item: InboxFollowUpItem, onClose: () -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors

    // Every task starts selected. Keying on item.key resets the selection for a different item
    // instead of keeping ids from the last one; for tasks a and b it starts as {a, b}, and
    // unchecking b leaves {a}.
    var selectedTaskIds by remember(item.key) { mutableStateOf(item.tasks.map { it.id }.toSet()) }

    WorkSheet(title = resources.getString(R.string.work_follow_up), doneTitle = resources.getString(R.string.work_close), onClose = onClose) {
        WorkSection {
            SelectionContainer {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(resources.getString(R.string.work_follow_up_to, item.recipients.joinToString(", ") { it.name }), color = colors.primary, style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold))
                    Text(item.draft.subject, color = colors.primary, style = StarlingsType.headline)
                    Text(item.draft.body, color = colors.primary, style = StarlingsType.callout)
                }
            }
        }
        // With no tasks this section is skipped, so the selection stays the empty set built from
        // the empty task list.
        if (item.tasks.isNotEmpty()) {
            WorkSection(header = { WorkHeaderTitle(resources.getString(R.string.work_follow_up_tasks)) }) {
                // The divider goes only between rows, so three tasks get two dividers.
                item.tasks.forEachIndexed { index, task ->
                    if (index > 0) WorkDivider()
                    val selected = selectedTaskIds.contains(task.id)
                    // The toggle adds or removes the task's id in a set, so checking an already
                    // selected task changes nothing.
                    StarlingsToggle(
                        task.title,
                        selected,
                        { checked -> selectedTaskIds = if (checked) selectedTaskIds + task.id else selectedTaskIds - task.id },
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    )
                }
            }
        }
        WorkSection(footer = null) {
            Text(
                resources.getString(R.string.work_follow_up_footer),
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = colors.secondary,
                style = StarlingsType.footnote,
            )
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp)) {
                BorderedButton(
                    title = resources.getString(R.string.work_approve),
                    onClick = {
                        val (accept, decline) = FollowUpMail.split(item, selectedTaskIds)
                        onClose()
                        // Run in the store's scope: closing the sheet ends this composition's scope.
                        // A failure, from approving or from opening the draft, becomes the store's
                        // error message rather than a crash.
                        store.act {
                            // The draft that is opened uses the recipients, subject and body of
                            // the mail returned here, not those of item.draft shown above.
                            val mail = store.approveFollowUp(item, accept, decline)
                            openDraft(context, mail.to, mail.subject, mail.body)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            WorkDivider()
            // Dismiss also closes the sheet first, but calls the store directly rather than inside
            // store.act.
            WorkActionRow(
                title = resources.getString(R.string.work_dismiss),
                onClick = {
                    onClose()
                    store.dismissFollowUp(item)
                },
                destructive = true,
            )
        }
    }
}

/** Opens the mail app with the draft. When the draft keeps the body on the
 *  clipboard, the body is copied there and a toast says so. */
internal fun openDraft(context: Context, to: List<String>, subject: String, body: String) {
    val draft = FollowUpMail.draft(to, subject, body)
    // The body is copied before the mail app starts, so it is already on the clipboard when the
    // app opens. If the clipboard service is missing, the copy is skipped without an error.
    if (draft.bodyOnClipboard) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText(subject, body))
    }
    // A failure to start the mail app is passed on to the caller after the toast; the approval
    // already made still stands.
    val started = runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(draft.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    if (draft.bodyOnClipboard) {
        // The toast is shown whether or not the start succeeded, because the body is on the
        // clipboard either way.
        toast(context.getString(R.string.work_follow_up_on_clipboard))
    }
    // Rethrowing here lets store.act turn a failed start into its error message.
    started.getOrThrow()
}
