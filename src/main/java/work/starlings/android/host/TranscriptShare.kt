/*
 * Shows a share button whose dropdown exports the current meeting's transcript as a web link, a
 * Markdown file or plain text. The composable reads the room and meeting id from the host's state
 * and builds the permalink from them. The two link items use that permalink directly. The file and
 * text items launch coroutines that call record to fetch the transcript through the api, which
 * raises a shared working flag that swaps the button for a spinner. The file item then writes the
 * Markdown through writeMarkdown and shares it via FileProvider, while the text item copies
 * formatted text to the clipboard; failures surface as toasts.
 */
package work.starlings.android.host

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.starlings.android.R
import work.starlings.android.TranscriptExport
import work.starlings.android.Workspaces
import work.starlings.android.ui.HeaderCircleButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone

/**
 * Overflow menu for sharing the current meeting's transcript as a link, a Markdown file or plain text.
 */
@Composable
fun TranscriptShareMenu(host: RoomHost, api: MeetingOwnerApi, modifier: Modifier = Modifier) {
    // Collected with lifecycle awareness, so the menu recomposes whenever the room or meeting id
    // changes.
    val state by host.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val menuExpanded = remember { mutableStateOf(false) }
    // Shared with record, which sets it for the length of a transcript load so the spinner shows.
    val working = remember { mutableStateOf(false) }
    val room = state.room
    val meetingId = state.meetingId
    // The link needs both the room and the meeting.
    val permalink = if (room != null && meetingId != null) {
        TranscriptExport.permalink(Workspaces.active.webOrigin, room, meetingId)
    } else null
    // Resolved here because stringResource only works in composition, and the click lambdas and
    // record run outside it.
    val untitled = stringResource(R.string.transcript_untitled)
    val subject = stringResource(R.string.transcript_subject)

    // Dims the control to 0.45 alpha when there is no permalink; the button's click handler also
    // does nothing then, so the menu cannot open.
    Box(modifier = modifier.alpha(if (permalink == null) 0.45f else 1f), contentAlignment = Alignment.TopStart) {
        if (working.value) {
            // While a load runs, the spinner replaces the button, so no taps reach the button
            // until record clears the flag.
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = Starlings.colors.secondary)
        } else {
            HeaderCircleButton(
                Icons.Filled.Share,
                stringResource(R.string.transcript_share),
                { if (permalink != null) menuExpanded.value = true },
            )
        }
        DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
            // Local helper that closes the menu before running the item's action, so every item
            // dismisses the dropdown the same way.
            @Composable
            fun item(text: String, icon: ImageVector, onClick: () -> Unit) = DropdownMenuItem(
                text = { Text(text, style = StarlingsType.body) },
                onClick = {
                    menuExpanded.value = false
                    onClick()
                },
                leadingIcon = { Icon(icon, contentDescription = null) },
            )
            // Gives a non-null String to the link items; the file and text items below do not
            // depend on the permalink.
            if (permalink != null) {
                item(stringResource(R.string.transcript_share_link), Icons.Filled.Link) {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, permalink)
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                    // Any failure to launch the chooser is swallowed, with no toast.
                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                }
                item(stringResource(R.string.transcript_copy_link), Icons.Filled.ContentCopy) {
                    copy(context, permalink)
                    toast(context, context.getString(R.string.transcript_link_copied))
                }
            }
            item(stringResource(R.string.transcript_share_file), Icons.Filled.Share) {
                scope.launch {
                    // A null result means the room or meeting is missing, or the load failed and
                    // record has already shown a toast.
                    val input = record(room, meetingId, api, untitled, context, working) ?: return@launch
                    // Any exception while writing the file becomes null, which leads to the
                    // failure toast below.
                    val file = runCatching { writeMarkdown(context, input) }.getOrNull()
                    if (file == null) {
                        toast(context, context.getString(R.string.transcript_file_failed), ToastTone.DANGER)
                        return@launch
                    }
                    // The authority is the package name plus ".files", and
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                    val send = Intent(Intent.ACTION_SEND).setType("text/markdown")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                }
            }
            item(stringResource(R.string.transcript_copy), Icons.AutoMirrored.Filled.Notes) {
                scope.launch {
                    val input = record(room, meetingId, api, untitled, context, working) ?: return@launch
                    // Same loaded input as the file export, but formatted as plain text for the
                    // clipboard.
                    copy(context, TranscriptExport.format(input, TranscriptExport.Format.TEXT))
                    toast(context, context.getString(R.string.transcript_copied))
                }
            }
        }
    }
}

/** Loads the meeting's transcript and builds the export input; on failure shows a toast and returns null. */
private suspend fun record(
    room: String?,
    meetingId: String?,
    api: MeetingOwnerApi,
    untitled: String,
    context: Context,
    working: MutableState<Boolean>,
): TranscriptExport.Input? {
    // Returns null without touching working or showing a toast, so a missing room or meeting fails
    // silently.
    if (room == null || meetingId == null) return null
    // Raised before the network call; the finally block lowers it on success, failure and
    // cancellation alike.
    working.value = true
    return try {
        try {
            val transcript = api.transcript(room, meetingId)
            TranscriptExport.input(transcript, untitled, Workspaces.active.webOrigin)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            toast(context, context.getString(R.string.transcript_load_failed), ToastTone.DANGER)
            null
        }
    } finally {
        working.value = false
    }
}

private fun copy(context: Context, text: String) {
    // If the clipboard service is unavailable the call yields null and nothing is copied.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(null, text))
}

private fun toast(context: Context, text: String, tone: ToastTone = ToastTone.NEUTRAL) {
    // Forwards to the app-wide toast helper, with the neutral tone unless a caller passes another.
    work.starlings.android.ui.toast(text, tone)
}

/** Writes the Markdown export into the cache dir's `transcripts/` and returns the file. */
private suspend fun writeMarkdown(context: Context, input: TranscriptExport.Input): File = withContext(Dispatchers.IO) {
    // mkdirs is harmless when the directory already exists; it is cleared before each write, so it
    // holds at most the newest export.
    val dir = File(context.cacheDir, "transcripts").apply {
        mkdirs()
        // Clear earlier exports so the cache never accumulates them.
        listFiles()?.forEach { it.delete() }
    }
    // The name is built from the title, start time and time zone.
    val name = TranscriptExport.fileName(
        input.title, input.startedAt, input.timeZone, TranscriptExport.Format.MARKDOWN,
    )
    // apply returns the File itself, which becomes the function's result once the text has been
    // written.
    File(dir, name).apply { writeText(TranscriptExport.format(input, TranscriptExport.Format.MARKDOWN)) }
}
