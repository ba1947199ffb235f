package work.starlings.android.workspace.docs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** Comment threads of a document, with a toggle for resolved threads and a comment input. */
@Composable
private fun DocsComments(
    documentId: String,
    data: DocsData,
) {
    val colors = Starlings.colors
    // Keyed on documentId, so all of this state resets when another document is shown.
    var annotations by remember(documentId) { mutableStateOf<List<DocsAnnotation>>(emptyList()) }
    var loaded by remember(documentId) { mutableStateOf(false) }
    var error by remember(documentId) { mutableStateOf<String?>(null) }
    var composing by remember(documentId) { mutableStateOf(false) }
    var showResolved by remember(documentId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs the block and shows its failure as the error text.
    suspend fun attempt(block: suspend () -> Unit) {
        // Cleared before each call, so a later success hides an earlier failure.
        error = null
        try {
            block()
        } catch (e: Exception) {
            // A failure whose message is null leaves error null, so no text is shown for it.
            error = e.message
        }
    }

    suspend fun post(text: String, parentId: String?) {
        attempt {
            data.worker.postDocsInstruction(documentId, text, parentId)
            // Refetches the whole list so the new annotation appears as the worker stores it,
            // under its parent when parentId is set.
            annotations = data.worker.docsAnnotations(documentId)
        }
    }

    LaunchedEffect(documentId) {
        attempt { annotations = data.worker.docsAnnotations(documentId) }
        // Set even when the fetch fails, so the empty-state text can appear together with the
        // error.
        loaded = true
    }

    // Recomputed from annotations on every recomposition, so edits and reloads regroup the
    // threads.
    val threads = DocsRules.threads(annotations)
    val openThreads = threads.filter { it.isOpen }
    val resolvedThreads = threads.filterNot { it.isOpen }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.docs_comments).uppercase(Locale.ROOT),
                style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                color = colors.secondary,
            )
            if (openThreads.isNotEmpty()) {
                Text(
                    text = openThreads.size.toString(),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
            }
            Spacer(Modifier.weight(1f))
            // The toggle disappears when no resolved threads remain, but showResolved keeps its
            // value.
            if (resolvedThreads.isNotEmpty()) {
                val label = if (showResolved) {
                    stringResource(R.string.docs_hide_resolved)
                } else {
                    stringResource(R.string.docs_resolved_count, resolvedThreads.size)
                }
                Text(
                    text = label,
                    style = StarlingsType.footnote,
                    color = colors.accentMark,
                    modifier = Modifier
                        .clickable(role = Role.Button) { showResolved = !showResolved }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                )
            }
            IconButton(
                onClick = { composing = true },
                enabled = !composing,
            ) {
                Icon(
                    imageVector = Icons.Outlined.AddComment,
                    contentDescription = stringResource(R.string.docs_new_comment),
                    tint = colors.primary,
                )
            }
        }

        error?.let { message ->
            Text(message, style = StarlingsType.footnote, color = colors.danger)
        }

        if (composing) {
            Composer(
                placeholder = stringResource(R.string.docs_comment_placeholder),
                submitLabel = stringResource(R.string.docs_comment_submit),
                onSubmit = { text ->
                    post(text, null)
                    composing = false
                },
                onCancel = { composing = false },
            )
        }

        // Waits for the first load so "no comments" isn't flashed before data arrives, and stays
        // hidden while composing.
        if (loaded && threads.isEmpty() && !composing) {
            Text(
                text = stringResource(R.string.docs_no_comments),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }

        openThreads.forEach { thread ->
            ThreadView(
                thread = thread,
                onReply = { text ->
                    post(text, thread.root.id)
                },
                onEdit = { text ->
                    scope.launch {
                        attempt {
                            data.worker.editDocsInstruction(thread.root.id, text)
                            // Patches only the root's instruction locally instead of refetching,
                            // and only after the worker call returned without throwing.
                            annotations = annotations.map { if (it.id == thread.root.id) it.copy(instruction = text) else it }
                        }
                    }
                },
            )
        }

        // Resolved threads are still replyable and editable when shown.
        if (showResolved) {
            resolvedThreads.forEach { thread ->
                ThreadView(
                    thread = thread,
                    onReply = { text ->
                        post(text, thread.root.id)
                    },
                    onEdit = { text ->
                        scope.launch {
                            attempt {
                                data.worker.editDocsInstruction(thread.root.id, text)
                                annotations = annotations.map { if (it.id == thread.root.id) it.copy(instruction = text) else it }
                            }
                        }
                    },
                )
            }
        }
    }
}
