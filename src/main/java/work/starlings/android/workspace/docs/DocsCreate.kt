/*
 * Two modal bottom sheets for adding documents. The first collects a title and an optional
 * category and passes them to a callback. The second takes a typed or pasted link, runs it through
 * DocsFiling.httpsLink, and saves it with DocsData.saveLink inside a coroutine. Each sheet keeps
 * its input in remembered Compose state, so the values reset whenever the sheet leaves
 * composition. In the link sheet a saving flag blocks dismissal, Cancel and paste while a request
 * runs. Success shows a toast, reports the summary and then dismisses. Failure keeps the sheet
 * open and shows an inline error.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.CategoryPicker
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast

/// The create + save sheets.

/// A single field for the title plus the category picker. The given note is
/// shown before creating; Create stays disabled while the title is blank.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewDocumentSheet(
    note: String,
    categories: List<Pair<String, String>>,
    onCreate: (title: String, category: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The title starts empty and the category starts null. Null means no category is picked, and
    // it is passed to onCreate unchanged.
    val colors = Starlings.colors
    val title = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded = true opens the sheet straight to full height, so the field and
    // buttons show above the keyboard padding.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.canvas,
    ) {
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.docs_new_document),
                style = StarlingsType.headline,
                color = colors.primary,
            )
            // Every keystroke is stored untrimmed. Trimming happens only when Create is tapped.
            StarlingsField(title.value, { title.value = it }, stringResource(R.string.docs_field_title))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(stringResource(R.string.docs_category), style = StarlingsType.body, color = colors.secondary)
                // Whatever value the picker reports through onChange is stored as is, including a
                // possible null for the none choice.
                CategoryPicker(
                    category = category.value,
                    choices = categories,
                    none = stringResource(R.string.docs_no_category),
                    label = stringResource(R.string.docs_category),
                    onChange = { category.value = it },
                )
            }
            // The caller's note sits between the inputs and the buttons and is shown unchanged.
            Text(note, style = StarlingsType.footnote, color = colors.secondary)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                BorderedButton(stringResource(R.string.docs_cancel), onDismiss, compact = true)
                // Create sends the trimmed title, so "  Notes " arrives as "Notes". The button is
                // enabled only when the title is not blank, so the trimmed title is never empty.
                // onCreate runs before onDismiss, so the caller gets the values before the sheet
                // closes.
                FilledButton(stringResource(R.string.docs_create), onClick = {
                    onCreate(title.value.trim(), category.value)
                    onDismiss()
                }, enabled = title.value.isNotBlank(), compact = true)
            }
        }
    }
}

/// Paste a link, Save. When the saved link couldn't be fetched it is still
/// kept and a warning toast follows; a link that doesn't parse is called out
/// inline and saves nothing.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkSaveSheet(
    data: DocsData,
    folderPath: String?,
    subjects: List<DocsSubject>,
    onSaved: (DocsDocumentSummary) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Starlings.colors
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val link = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Holds the inline message. Null hides it, and both editing and pasting reset it to null.
    val error = remember { mutableStateOf<String?>(null) }

    // This is recomputed on every recomposition from the current text. A null result dims the Save
    // control and disables it.
    val cleaned = DocsFiling.httpsLink(link.value)
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the click lambda or the coroutine below.
    val badUrl = stringResource(R.string.docs_invalid_url)
    val saved = stringResource(R.string.docs_link_saved)
    val notLoaded = stringResource(R.string.docs_link_not_loaded)
    val savedFrom = stringResource(R.string.docs_saved_from)

    // Swipe and scrim dismissals are ignored while saving, so the sheet cannot close in the middle
    // of a request.
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.canvas,
    ) {
        // Hand-rolled nav bar (title + Cancel + progress; Save dimmed until
        // the link parses).
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 20.dp),
        ) {
            // A custom header row with Cancel at the start, the title in the centre, and Save or a
            // spinner at the end.
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    stringResource(R.string.docs_cancel),
                    style = StarlingsType.body,
                    color = colors.primary,
                    modifier =
                        Modifier
                            .align(Alignment.CenterStart)
                            .clickable(enabled = !saving.value, role = Role.Button) { onDismiss() }
                            .padding(vertical = 8.dp),
                )
                Text(
                    stringResource(R.string.docs_save_link),
                    style = StarlingsType.headline,
                    color = colors.primary,
                    modifier = Modifier.align(Alignment.Center),
                )
                Box(Modifier.align(Alignment.CenterEnd)) {
                    // The spinner replaces Save during the request, so a second tap cannot start a
                    // second save.
                    if (saving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = colors.secondary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            stringResource(R.string.docs_save),
                            style = StarlingsType.headline,
                            color = colors.accentMark,
                            modifier =
                                Modifier
                                    .alpha(if (cleaned == null) 0.4f else 1f)
                                    .clickable(enabled = cleaned != null, role = Role.Button) {
                                        // Captures the parsed link at tap time. If there is none,
                                        // the invalid-URL message is shown and nothing is
                                        // launched.
                                        val url = cleaned
                                        if (url == null) {
                                            error.value = badUrl
                                            return@clickable
                                        }
                                        // The flag is set synchronously in the click handler,
                                        // before the coroutine starts. This swaps in the spinner
                                        // and locks the sheet before any network work begins.
                                        saving.value = true
                                        scope.launch {
                                            try {
                                                // The save receives the cleaned URL, the folder path
                                                // (which may be null), the subjects, and the
                                                // localized saved-from text.
                                                val d = data.saveLink(url, folderPath, subjects, savedFrom)
                                                // Only the exact status "failed" counts as a fetch
                                                // failure. A null link or any other status gets the
                                                // normal saved toast. Either way the document was
                                                // created, and the code continues to onSaved.
                                                val fetchFailed = d.link?.fetchStatus == "failed"
                                                if (fetchFailed) {
                                                    toast(notLoaded, ToastTone.DANGER)
                                                } else {
                                                    toast(saved)
                                                }
                                                // The summary is handed to the caller before the
                                                // sheet is dismissed.
                                                onSaved(d.summary())
                                                onDismiss()
                                            } catch (e: Exception) {
                                                // Cancellation is rethrown so that a scope cancelled
                                                // by the sheet leaving composition is not shown as a
                                                // save error.
                                                if (e is CancellationException) throw e
                                                // Any other failure becomes a readable message
                                                // through DocsData.describe. The sheet stays open so
                                                // the user can retry or edit the link.
                                                error.value = DocsData.describe(e)
                                            } finally {
                                                // Runs on success, failure and cancellation alike,
                                                // so the controls are never left locked.
                                                saving.value = false
                                            }
                                        }
                                    }
                                    .padding(vertical = 8.dp),
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ListSection(header = stringResource(R.string.docs_link_header)) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the field take all the width the paste button leaves.
                        Box(Modifier.weight(1f)) {
                            // Typing clears any earlier error, so a message never outlives the
                            // text it was about.
                            StarlingsField(
                                value = link.value,
                                onValueChange = {
                                    link.value = it
                                    error.value = null
                                },
                                placeholder = stringResource(R.string.docs_link_placeholder),
                                label = stringResource(R.string.docs_link_url),
                                keyboardType = KeyboardType.Uri,
                            )
                        }
                        // Paste replaces the whole field with the clipboard text and clears the
                        // error. If the clipboard holds no text, nothing changes. The button is
                        // disabled while saving so the link cannot change under a running save.
                        IconButton(
                            onClick = {
                                clipboard.getText()?.text?.let {
                                    link.value = it
                                    error.value = null
                                }
                            },
                            enabled = !saving.value,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.ContentPaste,
                                contentDescription = stringResource(R.string.docs_paste_link),
                                tint = colors.accentMark,
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.docs_link_footer),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // The error block appears only while a message is set. The spacer adds a gap above
                // it without shifting the layout when no message is set.
                error.value?.let {
                    Spacer(Modifier.size(8.dp))
                    Text(
                        it,
                        style = StarlingsType.footnote,
                        color = colors.danger,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }
}
