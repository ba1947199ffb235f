/*
 * Renders one workspace document for reading and editing, together with its comment threads.
 * DocsReader builds an editor model for each document id, loads it, flushes it when it leaves, and
 * then shows a conflict chooser, the Editor, a retry state or a loading state. Editor lays out a
 * title bar, metadata, either the raw body field or a rendered preview with DocsComments, and a
 * footer that reports the model's save state. DocsComments keeps its annotation list and error in
 * MutableState holders and passes those holders to suspend helpers that write them. Composer and
 * ThreadView hand text back through suspend callbacks that throw on failure, so a failed post
 * keeps the typed text.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Card
import work.starlings.android.ui.CategoryPicker
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.LoadingState
import work.starlings.android.ui.MarkdownText
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.RetryState
import work.starlings.android.ui.SmallChip
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.SubPageHeader
import work.starlings.android.ui.toast

// Scope that is not tied to any composition, on the main dispatcher.
internal val leavingSaves: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/** Shows one document: a conflict view, the editor, a retry state or a loading state.
 *
 * [onLoaded] is called with the loaded document whenever its id changes.
 */
@Composable
fun DocsReader(
    documentId: String,
    data: DocsData,
    rail: DocsRailState,
    onLoaded: (DocsDocumentDetail) -> Unit = {},
) {
    // The context supplies the app's files directory, where drafts are kept under "docs-drafts".
    val context = LocalContext.current
    // This composition-bound scope runs conflict resolution and retried loads. Its jobs are
    // cancelled when DocsReader leaves the composition.
    val scope = rememberCoroutineScope()
    // The model is keyed by documentId. Opening another id builds a fresh model, with its own
    // drafts store and scope, instead of reusing the previous document's state.
    val model =
        remember(documentId) {
            DocsEditorModel(documentId, data, DocsDrafts(File(context.filesDir, "docs-drafts")), scope)
        }

    // Keyed on the model, so the load runs once for each new model. It does not run again on
    // ordinary recompositions.
    LaunchedEffect(model) { model.load() }

    // The dispose hook is registered against the same model. When the id changes or the screen
    // goes away, the outgoing model is handed to OnDisposeFlush before it is dropped.
    DisposableEffect(model) { OnDisposeFlush(model) }

    // The document, conflict and load error are read from the model on every recomposition, so the
    // branch below follows whatever the model last set.
    val document = model.document
    // Keyed on the id rather than the object, so onLoaded fires when a document first arrives
    // (null to id) or the id changes. A reload that keeps the same id does not fire it again.
    LaunchedEffect(document?.id) {
        document?.let { onLoaded(it) }
    }
    // The branches below are checked in priority order. A pending conflict hides the editor even
    // when a document is loaded, and a load error is shown only while no document is present.
    val conflict = model.conflict
    val loadError = model.loadError
    // Resolving runs on DocsReader's scope, so the choice still completes when ConflictView is
    // replaced by the Editor mid-resolution.
    if (conflict != null) {
        ConflictView(
            model.body,
            conflict,
            { mine -> scope.launch { model.resolve(mine) } },
        )
    } else if (document != null) {
        // rail is passed through only so a read-only document can turn its category id into a
        // label.
        Editor(document, model, data, rail)
    } else if (loadError != null) {
        // Retry calls load on the same model again; it does not rebuild the model.
        RetryState(
            stringResource(R.string.docs_open_failed),
            loadError,
            stringResource(R.string.docs_retry),
            { scope.launch { model.load() } },
        )
    } else {
        // This branch is reached only when the model has no conflict, no document and no load
        // error.
        LoadingState(stringResource(R.string.docs_opening))
    }
}

private fun isPreviewShown(previewState: MutableState<Boolean>): Boolean = previewState.value

private fun setPreviewShown(previewState: MutableState<Boolean>, value: Boolean) {
    previewState.value = value
}

private fun isOutlineShown(outlineState: MutableState<Boolean>): Boolean = outlineState.value

private fun setOutlineShown(outlineState: MutableState<Boolean>, value: Boolean) {
    outlineState.value = value
}

private fun setHintsShown(hintsState: MutableState<Boolean>, value: Boolean) {
    hintsState.value = value
}

private fun isHintsShown(hintsState: MutableState<Boolean>): Boolean = hintsState.value

/**
 * Any exception from openUri, for example when no app can handle the link, is caught into a Result
 * instead of crashing the click handler.
 */
private fun openLink(
    uriHandler: androidx.compose.ui.platform.UriHandler,
    url: String,
) = runCatching { uriHandler.openUri(url) }

@Composable
private fun PreviewToggleIcon(
    palette: StarlingsPalette,
    editMode: MutableState<Boolean>,
) {
    Icon(
        imageVector = if (isPreviewShown(editMode)) {
            Icons.Filled.Visibility
        } else {
            Icons.Outlined.Visibility
        },
        contentDescription = stringResource(
            if (isPreviewShown(editMode)) {
                R.string.docs_edit
            } else {
                R.string.docs_preview
            },
        ),
        tint = palette.primary,
    )
}

/**
 * Launches the refresh on the caller's scope and returns at once. Editor passes its own
 * composition scope, so the refresh is cancelled if the Editor leaves.
 */
private fun CoroutineScope.launchReload(
    model: DocsEditorModel,
    data: DocsData,
    detail: DocsDocumentDetail,
) {
    launch {
        applyDocument(model, data, detail)
    }
}

/**
 * The Result from openLink is discarded, so a link that cannot be opened does nothing visible.
 */
private fun openLinkOrIgnore(url: String, uriHandler: androidx.compose.ui.platform.UriHandler) {
    openLink(uriHandler, url)
}

/**
 * Lets the footer's retry button start a flush without suspending the click handler.
 */
private fun CoroutineScope.launchSave(model: DocsEditorModel) {
    launch {
        editorFlush(model)
    }
}

/**
 * One row under the editor: an optional open-comments link, then the save status, then the
 * document path pushed to the trailing edge by a weighted spacer.
 */
@Composable
private fun Footer(
    detail: DocsDocumentDetail,
    editor: DocsEditorModel,
    preview: Boolean,
    onShowPreview: () -> Unit,
    onRetrySave: () -> Unit,
) {
    // Colours are read once per recomposition so every branch of the row uses the same palette.
    val colors = Starlings.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The comments link appears only while the raw editor of an editable document is showing
        // and at least one annotation is open. For example, openAnnotations = 3 shows the plural
        // string built with the count 3.
        if (detail.editable && !preview && detail.openAnnotations > 0) {
            Row(
                modifier = Modifier.padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Comment,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.accentMark,
                )
                // Tapping the count switches the Editor to preview, where DocsComments is laid out
                // below the rendered body.
                PlainButton(
                    text = pluralStringResource(
                        R.plurals.docs_open_comments,
                        detail.openAnnotations,
                        detail.openAnnotations,
                    ),
                    onClick = onShowPreview,
                    color = colors.accentMark,
                )
            }
        }
        // Bound to a local so the Failed branch can read its message after the smart cast.
        when (val state = editor.saveState) {
            // A clean editable document shows the model's version. A read-only one shows the
            // mirrored label instead, because it has no version of its own to report.
            DocsSaveState.Clean -> Text(
                text = if (detail.editable) {
                    stringResource(R.string.docs_saved_version, editor.version)
                } else {
                    stringResource(R.string.docs_mirrored)
                },
                color = colors.secondary,
                style = StarlingsType.footnote,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            DocsSaveState.Dirty -> Text(
                text = stringResource(R.string.docs_unsaved),
                color = colors.secondary,
                style = StarlingsType.footnote,
            )

            // A 12dp spinner with a thin stroke sits in line with the footnote text.
            DocsSaveState.Saving -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                    color = colors.secondary,
                )
                Text(
                    text = stringResource(R.string.docs_saving),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
            }

            is DocsSaveState.Failed -> {
                // The Failed branch is the only one that offers a retry. It shows the failure
                // message from the state next to the retry button.
                Icon(
                    imageVector = Icons.Outlined.WarningAmber,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.danger,
                )
                // With weight(1f, fill = false) the message takes only the width it needs. It
                // wraps to two lines before it can push the retry button off the row.
                Text(
                    text = state.message,
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                    maxLines = 2,
                    modifier = Modifier.weight(1f, fill = false),
                )
                PlainButton(
                    text = stringResource(R.string.docs_retry),
                    onClick = onRetrySave,
                    color = colors.accentMark,
                )
            }
        }
        // The spacer absorbs any leftover width, so the path always sits at the trailing edge.
        Spacer(Modifier.weight(1f))
        // StartEllipsis cuts the front of a long path, keeping its last segments, usually the file
        // name, visible.
        Text(
            text = detail.path,
            color = colors.secondary,
            style = StarlingsType.footnote,
            maxLines = 1,
            overflow = TextOverflow.StartEllipsis,
        )
    }
}

/**
 * Header for an open document: back arrow, title and a More button.
 */
@Composable
private fun ReaderCrumb(
    title: String,
    onBack: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SubPageHeader(
        title = title,
        leading = {
            IconButton(
                onClick = onBack,
                colors = IconButtonDefaults.iconButtonColors(contentColor = Starlings.colors.primary),
            ) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.docs_title))
            }
        },
        trailing = {
            IconButton(
                onClick = onMore,
                colors = IconButtonDefaults.iconButtonColors(contentColor = Starlings.colors.primary),
            ) {
                Icon(Icons.Outlined.MoreVert, stringResource(R.string.common_more))
            }
        },
        modifier = modifier,
    )
}

/**
 * The document was changed elsewhere: shows both versions, one above the other, and lets the user choose
 * which survives. [choose] gets true to keep mine, false to use theirs.
 */
@Composable
private fun ConflictView(
    mine: String,
    theirs: DocsDocumentDetail,
    choose: (useMine: Boolean) -> Unit,
) {
    // The layout from top to bottom is a heading with attribution, two equal panels for mine and
    // theirs, a divider, and the two choice buttons aligned to the end.
    val colors = Starlings.colors
    Column(Modifier.fillMaxSize().padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Outlined.CallSplit, null, modifier = Modifier.size(18.dp), tint = colors.primary)
                Text(stringResource(R.string.docs_changed_elsewhere), style = StarlingsType.headline, color = colors.primary)
            }
            // If updatedBy is null, the generic "someone" string is used in its place. Their
            // version number always fills the second argument.
            Text(
                stringResource(R.string.docs_changed_elsewhere_detail, theirs.updatedBy ?: stringResource(R.string.docs_someone), theirs.version),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }

        // Two stacked panels, each scrolling on its own.
        Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // Both panels carry weight(1f), so they split the height left by the heading and the
            // buttons in half.
            ConflictColumn(stringResource(R.string.docs_mine), mine, Modifier.weight(1f))
            HorizontalDivider(thickness = 1.dp, color = colors.border)
            // A null remote body becomes "" here. ConflictColumn then shows the empty-document
            // placeholder for it.
            ConflictColumn(stringResource(R.string.docs_theirs, theirs.version), theirs.bodyMd.orEmpty(), Modifier.weight(1f))
        }

        HorizontalDivider(thickness = 1.dp, color = colors.border)
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Use theirs calls choose(false) and keep mine calls choose(true). The filled button
            // makes keeping the local text the visual default.
            BorderedButton(stringResource(R.string.docs_use_theirs), onClick = { choose(false) }, compact = true)
            FilledButton(stringResource(R.string.docs_keep_mine), onClick = { choose(true) }, compact = true)
        }
    }
}

@Composable
private fun ConflictColumn(label: String, body: String, modifier: Modifier) {
    // Each column remembers its own scroll state, so scrolling one version does not move the
    // other.
    val colors = Starlings.colors
    val scroll = rememberScrollState()

    // The caller's modifier comes first so the weight it passes applies to this column inside the
    // parent.
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is upper-cased with the default locale. DocsComments uses Locale.ROOT for its
        // header instead.
        Text(
            label.uppercase(),
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = colors.secondary,
        )
        // The card takes all height below the label, and the text scrolls inside it.
        Card(modifier = Modifier.fillMaxWidth().weight(1f), radius = StarlingsRadius.field) {
            // Shown in the mono face and kept selectable.
            SelectionContainer {
                // An empty body shows the docs_empty string instead of a blank card. The
                // placeholder also stays selectable.
                Text(
                    text = body.ifEmpty { stringResource(R.string.docs_empty) },
                    style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace),
                    color = colors.primary,
                    modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(StarlingsSpacing.fields),
                )
            }
        }
    }
}

/** Comment threads of a document, with a toggle for resolved threads and a comment input. */
@Composable
private fun DocsComments(
    documentId: String,
    data: DocsData,
) {
    // All state below is keyed by documentId, so switching documents starts with an empty list, no
    // error and no open composer.
    val colors = Starlings.colors
    // The holder object is kept alongside the delegated value. The helpers that load, post and
    // change status take the holder so they can write new lists into it.
    val annotationsState = remember(documentId) { mutableStateOf<List<DocsAnnotation>>(emptyList()) }
    val annotations by annotationsState
    // Set only after the first load attempt finishes, whether it succeeded or failed. This stops
    // the "no comments" text from flashing before any data arrives.
    var loaded by remember(documentId) { mutableStateOf(false) }
    // The holder is shared with attempt(), which writes the failure message on error and clears it
    // to null on success.
    val errorState = remember(documentId) { mutableStateOf<String?>(null) }
    val error by errorState
    // While true, the new-comment Composer is shown and the add button is disabled. Only one
    // top-level composer can be open at a time.
    var composing by remember(documentId) { mutableStateOf(false) }
    // Hidden by default. Resolved threads appear only after the user taps the resolved-count
    // toggle.
    var showResolved by remember(documentId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A local wrapper that binds this document's state, so Composer and ThreadView need only the
    // text and an optional parent id. A null parent starts a new thread.
    suspend fun post(text: String, parentId: String?) {
        postComment(data, documentId, annotationsState, errorState, text, parentId)
    }

    // Loading runs once for each documentId. A failure lands in the error state instead of
    // escaping the effect.
    LaunchedEffect(documentId) {
        attempt(errorState) { loadAnnotations(data, documentId, annotationsState) }
        loaded = true
    }

    // Threads are rebuilt from the flat annotation list on every recomposition. Any post or status
    // change that replaces the list regroups them.
    val threads = DocsRules.threads(annotations)
    // Open and resolved threads are split by isOpen, so each thread lands in exactly one of the
    // two lists.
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
            // The count appears only when nonzero. Zero open threads shows just the header.
            if (openThreads.isNotEmpty()) {
                Text(
                    text = openThreads.size.toString(),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
            }
            Spacer(Modifier.weight(1f))
            // The toggle is hidden when nothing is resolved. Its label alternates between the hide
            // text and the resolved count, for example "2 resolved" when two threads are resolved
            // and hidden.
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
            // Opening the composer disables this button until the composer is submitted or
            // cancelled.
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

        // The last error from any load, post or status change shows here. The next successful
        // action clears it.
        error?.let { message ->
            Text(message, style = StarlingsType.footnote, color = colors.danger)
        }

        if (composing) {
            // When post fails it throws, so composing = false is skipped and the composer stays
            // open with its text.
            Composer(
                placeholder = stringResource(R.string.docs_comment_placeholder),
                submit = stringResource(R.string.docs_comment_submit),
                onSubmit = { text ->
                    post(text, null)
                    composing = false
                },
                onCancel = { composing = false },
            )
        }

        // The empty-state text needs all three conditions: the first load has finished, there are
        // no threads of either kind, and no composer is open.
        if (loaded && threads.isEmpty() && !composing) {
            Text(
                text = stringResource(R.string.docs_no_comments),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }

        // Replies always attach to the thread's root id, so a reply to a reply still joins the
        // same flat thread.
        openThreads.forEach { thread ->
            ThreadView(
                thread = thread,
                onReply = { text ->
                    post(text, thread.root.id)
                },
                onStatus = { status -> onStatusPicked(thread, scope, data, annotationsState, errorState, status) },
            )
        }

        // Resolved threads can still be replied to and reopened when shown.
        if (showResolved) {
            // Resolved threads get the same reply and status wiring as open ones. Their status
            // button reopens instead of resolving.
            resolvedThreads.forEach { thread ->
                ThreadView(
                    thread = thread,
                    onReply = { text ->
                        post(text, thread.root.id)
                    },
                    onStatus = { status -> onStatusToggled(thread, scope, data, annotationsState, errorState, status) },
                )
            }
        }
    }
}

private fun docsAnnotations(state: MutableState<List<DocsAnnotation>>): List<DocsAnnotation> = state.value

private fun isComposing(state: MutableState<Boolean>): Boolean = state.value

private fun setComposing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun docsError(state: MutableState<String?>): String? = state.value

private fun setDocsError(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setDocsAnnotations(state: MutableState<List<DocsAnnotation>>, value: List<DocsAnnotation>) {
  state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isShowingResolved(state: MutableState<Boolean>): Boolean = state.value

private fun setShowingResolved(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Runs one remote action and shows any failure as the error instead of throwing; a success
 * clears the error. Cancellation is rethrown.
 */
private suspend fun attempt(errorState: MutableState<String?>, block: suspend () -> Unit) {
  // The error is cleared only after block() returns. An exception thrown partway through leaves
  // the earlier error in place until the catch overwrites it.
  try {
    block()
    setDocsError(errorState, null)
  } catch (cause: CancellationException) {
    throw cause
  } catch (cause: Exception) {
    // Any other exception becomes a user-facing message built by DocsData.describe, and attempt()
    // returns normally.
    setDocsError(errorState, DocsData.describe(cause))
  }
}

/** Posts one comment and appends the result to the annotations. */
private suspend fun postComment(
  data: DocsData,
  documentId: String,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  body: String,
  parentId: String?,
) {
  // The call's result is appended only on success. A list of 3 annotations becomes a new list of
  // 4, and assigning it triggers recomposition.
  attempt(errorState) {
    val added = data.post(documentId, body, parentId)
    setDocsAnnotations(annotationsState, docsAnnotations(annotationsState) + added)
  }
  // A failed post is shown as the error and also thrown, so the composer keeps its text.
  docsError(errorState)?.let { throw IllegalStateException(it) }
}

/** Resolves or reopens a whole thread, replacing its entry with the server's copy. */
private fun setStatus(
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  thread: DocsThread,
  status: String,
) {
  // The launch returns at once, so the click handler never suspends. The outcome shows up only
  // through the annotation and error holders.
  scope.launch {
    attempt(errorState) { setAnnotationStatus(data, thread, status, annotationsState) }
  }
}

/**
 * Called for threads in the open list. It behaves exactly like onStatusToggled and simply forwards
 * to setStatus.
 */
private fun onStatusPicked(
  thread: DocsThread,
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  status: String,
) {
  setStatus(scope, data, annotationsState, errorState, thread, status)
}

/**
 * Called for resolved threads when they are shown. It uses the same setStatus path.
 */
private fun onStatusToggled(
  thread: DocsThread,
  scope: CoroutineScope,
  data: DocsData,
  annotationsState: MutableState<List<DocsAnnotation>>,
  errorState: MutableState<String?>,
  status: String,
) {
  setStatus(scope, data, annotationsState, errorState, thread, status)
}

// Draws one annotation's author, timestamp and body.
@Composable
private fun CommentView(annotation: DocsAnnotation, modifier: Modifier = Modifier) {
    // Used both for thread roots and for replies. ThreadView indents replies through the modifier.
    val colors = Starlings.colors
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(annotation.who, color = colors.primary, style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold))
            // Only the exact string "agent" adds the agent chip. Any other author kind shows just
            // the name.
            if (annotation.authorKind == "agent") {
                SmallChip(stringResource(R.string.docs_agent))
            }
            // When updatedLabel returns null for the creation time, the timestamp is left out and
            // the row still shows the author.
            DocsRules.updatedLabel(annotation.createdAt)?.let { time ->
                Text(time, color = colors.secondary, style = StarlingsType.caption)
            }
        }
        MarkdownText(annotation.bodyMd, base = StarlingsType.footnote)
    }
}

// Text input with a submit and a cancel button; submits the trimmed text and
// disables the submit button while a submission is running or the text is blank.
@Composable
private fun Composer(
    placeholder: String,
    submit: String,
    onSubmit: suspend (String) -> Unit,
    onCancel: () -> Unit,
) {
    // These states are remembered by position rather than keyed. A composer that leaves the
    // composition and comes back starts empty.
    var text by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The trimmed text is recomputed on each keystroke. It decides whether submit is enabled and
    // is what gets sent, so "  ok \n" is submitted as "ok".
    val trimmed = text.trim()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StarlingsField(
            value = text,
            onValueChange = { text = it },
            placeholder = placeholder,
            singleLine = false,
            maxLines = 6,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Submitting is set before the launch, so a second tap cannot start a parallel
            // submission.
            FilledButton(
                text = submit,
                onClick = {
                    submitting = true
                    scope.launch {
                        // The text is cleared only after onSubmit returns. Callers throw on
                        // failure, which skips the clear and keeps the draft.
                        try {
                            onSubmit(trimmed)
                            text = ""
                        } catch (e: Exception) {
                            // Keep the text so the user can retry.
                        }
                        // Reached after both success and failure, so the button is enabled again
                        // either way.
                        submitting = false
                    }
                },
                enabled = !submitting && trimmed.isNotEmpty(),
                compact = true,
            )
            PlainButton(text = stringResource(R.string.docs_cancel), onClick = onCancel)
        }
    }
}

@Composable
private fun Editor(detail: DocsDocumentDetail, model: DocsEditorModel, data: DocsData, state: DocsRailState) {
    // Editor receives the loaded detail for the fixed metadata, and reads title, body and category
    // from the model, which holds the user's edits.
    val colors = Starlings.colors
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The core access is created once for this Editor. Whether it is linked is read again on every
    // recomposition.
    val core = remember { work.starlings.android.core.CoreAccess.of(context) }
    val linked = core.isLinked()
    // The subject directory is rebuilt when data or the linked flag changes. A core-backed source
    // is added only while core is linked; otherwise null is passed.
    val directory = remember(data, linked) {
        DocsSubjectDirectory(data, if (core.isLinked()) CoreDocsSource(core) else null)
    }
    // The preview and sheet flags are keyed by detail.id, so opening another document starts in
    // the editor with both sheets closed.
    var preview by remember(detail.id) { mutableStateOf(false) }
    var shareOpen by remember(detail.id) { mutableStateOf(false) }
    var signOpen by remember(detail.id) { mutableStateOf(false) }
    // The share sheet is composed only while its flag is true. Visibility changes made there are
    // handed to model::applyShared.
    if (shareOpen) {
        DocsShareSheet(
            documentId = detail.id,
            documentTitle = model.title,
            visibility = detail.visibility,
            data = data,
            onVisibility = model::applyShared,
            onDismiss = { shareOpen = false },
        )
    }
    // The signature sheet follows the same pattern and closes by clearing its flag on dismiss.
    if (signOpen) {
        DocsSignatureSheet(
            documentId = detail.id,
            documentTitle = model.title,
            data = data,
            onDismiss = { signOpen = false },
        )
    }
    // A document that cannot be edited always shows the rendered preview.
    val showingPreview = preview || !detail.editable
    // The body field attaches this requester only when it is composed. That is why the title's
    // Next action is guarded below.
    val bodyFocus = remember(detail.id) { FocusRequester() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Rise with the keyboard instead of being hidden behind it.
            .imePadding(),
    ) {
        // Titlebar: the title field, the category, and the editor's actions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val titlePlaceholder = stringResource(R.string.docs_field_title)
            // The title field is disabled for read-only documents. Each edit writes model.title
            // and then calls model.edited(), in that order.
            BasicTextField(
                value = model.title,
                onValueChange = {
                    model.title = it
                    model.edited()
                },
                enabled = detail.editable,
                textStyle = StarlingsType.title2.copy(
                    color = colors.primary,
                    fontWeight = FontWeight.SemiBold,
                ),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                // Next moves focus to the body field while editing.
                keyboardActions = KeyboardActions(onNext = {
                    if (!showingPreview) runCatching { bodyFocus.requestFocus() }
                }),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = titlePlaceholder },
                decorationBox = { field ->
                    Box {
                        // The placeholder is drawn under the field only while the title is empty.
                        // field() comes after it so the cursor stays on top.
                        if (model.title.isEmpty()) {
                            Text(
                                stringResource(R.string.docs_field_title),
                                style = StarlingsType.title2.copy(fontWeight = FontWeight.SemiBold),
                                color = colors.secondary.copy(alpha = 0.7f),
                            )
                        }
                        field()
                    }
                },
            )
            // Editable documents get the category picker and the preview switch. Read-only ones
            // get only a category label.
            if (detail.editable) {
                // Link saves take no category.
                if (!detail.isLinkSave) {
                    // Like the title, a new category is written to the model and then reported
                    // with edited().
                    CategoryPicker(
                        category = model.category,
                        choices = model.categories,
                        none = stringResource(R.string.docs_no_category),
                        label = stringResource(R.string.docs_category),
                        onChange = {
                            model.category = it
                            model.edited()
                        },
                    )
                }
                // The icon shows the mode the tap switches to. In preview it shows Edit, in the
                // editor it shows the eye.
                IconButton(onClick = { preview = !preview }) {
                    Icon(
                        if (preview) Icons.Outlined.Edit else Icons.Outlined.Visibility,
                        contentDescription = stringResource(
                            if (preview) R.string.docs_tab_edit else R.string.docs_tab_preview,
                        ),
                        tint = colors.primary,
                    )
                }
            } else {
                // A read-only document shows its category instead of the preview switch.
                detail.category?.let {
                    // The category id is turned into display text by the rail state's label().
                    Text(
                        text = state.label(it),
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                    )
                }
            }
            // Sharing is offered for every document, editable or not.
            IconButton(onClick = { shareOpen = true }) {
                Icon(
                    Icons.Outlined.IosShare,
                    contentDescription = stringResource(R.string.docs_share),
                    tint = colors.primary,
                )
            }
            // Link saves offer no signing.
            if (!detail.isLinkSave) {
                IconButton(onClick = { signOpen = true }) {
                    Icon(
                        Icons.Outlined.Draw,
                        contentDescription = stringResource(R.string.docs_sign_title),
                        tint = colors.primary,
                    )
                }
            }
            // The public link is built from the document path. A link that cannot be opened is
            // ignored silently.
            IconButton(onClick = { openLinkOrIgnore(DocsRules.publicLink(detail.path), uriHandler) }) {
                Icon(
                    Icons.AutoMirrored.Outlined.OpenInNew,
                    contentDescription = stringResource(
                        R.string.docs_open_in,
                        stringResource(R.string.docs_title),
                    ),
                    tint = colors.primary,
                )
            }
        }
        // Metadata: attribution, last edit, link save images and subjects.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Nulls are dropped, so 0, 1 or 2 parts remain. An empty updatedBy counts as absent. A
            // read-only document wraps its time in the "synced" string.
            val meta = listOf(
                detail.updatedBy?.takeIf { it.isNotEmpty() },
                DocsRules.updatedLabel(detail.updatedAt)
                    ?.let { if (detail.editable) it else stringResource(R.string.docs_synced, it) },
            ).filterNotNull()
            // With both parts present the line reads "<author> · <time>". With neither, the line
            // is skipped.
            if (meta.isNotEmpty()) {
                Text(
                    text = meta.joinToString(" · "),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
            }
            // Link saves show their link header and images.
            if (detail.isLinkSave) {
                // The link header and image strip appear only for link saves. A null image list is
                // treated as empty.
                DocsLinkHeader(document = detail, data = data)
                // Any image change re-applies the document through launchReload on this Editor's
                // scope.
                DocsImagesStrip(
                    documentId = detail.id,
                    images = detail.images ?: emptyList(),
                    data = data,
                    editable = detail.editable,
                    onChange = { scope.launchReload(model, data, detail) },
                )
            }
            // Subject changes go through model::applyShared, the same callback the share sheet
            // uses. Failures raise a danger toast and do not touch the model.
            DocsSubjectEditor(
                documentId = detail.id,
                subjects = detail.subjects,
                data = data,
                directory = directory,
                onChanged = model::applyShared,
                onError = { toast(it, work.starlings.android.ui.ToastTone.DANGER) },
            )
            // Only read-only (mirrored) documents show the lock row.
            if (!detail.editable) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Outlined.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.secondary,
                    )
                    // The weighted label pushes the open-in button to the trailing edge.
                    Text(
                        text = stringResource(R.string.docs_mirrored),
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                        modifier = Modifier.weight(1f),
                    )
                    // Open the mirrored document in its source system.
                    detail.sourceUrl?.let { url ->
                        val system = detail.sourceSystem.replaceFirstChar { it.uppercaseChar() }
                        // The source system name has its first letter upper-cased for the button
                        // text, so "wiki" becomes "Wiki". The button appears only when a source
                        // URL exists.
                        PlainButton(
                            text = stringResource(R.string.docs_open_in, system),
                            onClick = { openLinkOrIgnore(url, uriHandler) },
                            color = colors.accentMark,
                        )
                    }
                }
            }
            // A zero-height child still receives the column's 8dp spacing before it. This leaves
            // an 8dp gap between the last metadata item and the divider.
            Spacer(Modifier.height(0.dp))
        }
        HorizontalDivider(color = colors.border, thickness = 1.dp)
        // Editor: a raw monospace field, or the rendered preview.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Preview is forced for read-only documents. The raw field is composed only while
            // editing, so bodyFocus is attached only then.
            if (showingPreview) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The preview renders model.body, the unsaved local text, not the server copy.
                    // Comments for the same document id follow below it.
                    MarkdownText(model.body)
                    HorizontalDivider(color = colors.border, thickness = 1.dp)
                    DocsComments(documentId = detail.id, data = data)
                }
            } else {
                // Each keystroke writes model.body and then calls model.edited(), in the same
                // order as the title field.
                BasicTextField(
                    value = model.body,
                    onValueChange = {
                        model.body = it
                        model.edited()
                    },
                    textStyle = StarlingsType.body.copy(
                        color = colors.primary,
                        fontFamily = FontFamily.Monospace,
                    ),
                    cursorBrush = SolidColor(colors.accent),
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(bodyFocus)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
        HorizontalDivider(color = colors.border, thickness = 1.dp)
        // The footer gets the raw preview flag, not showingPreview. Its comments link then applies
        // only to editable documents in edit mode.
        Footer(
            detail = detail,
            editor = model,
            preview = preview,
            onShowPreview = { preview = true },
            onRetrySave = { scope.launchSave(model) },
        )
    }
}

// Lays out a comment thread: its quoted passage, its replies and the reply,
// resolve and reopen controls.
@Composable
private fun ThreadView(
    thread: DocsThread,
    onReply: suspend (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val colors = Starlings.colors
    // The reply composer's open flag is keyed by thread id, so it follows the thread rather than
    // its position in the list.
    var replying by remember(thread.id) { mutableStateOf(false) }
    // A null orphaned flag counts as false. Only an explicit true marks the quoted passage as
    // gone.
    val orphaned = thread.root.orphaned == true
    // Resolved threads are drawn at 70% opacity inside the same rounded panel.
    Column(
        Modifier
            .fillMaxWidth()
            .alpha(if (thread.isOpen) 1f else 0.7f)
            .background(colors.panel, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The quote block needs both an anchor and a non-empty quote. Otherwise the thread starts
        // directly with its root comment.
        thread.root.anchor?.quote?.takeIf { it.isNotEmpty() }?.let { quote ->
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                // The accent bar tying the thread to the text it points at.
                val barColor = if (orphaned) {
                    colors.secondary.copy(alpha = 0.3f)
                } else {
                    colors.accent
                }
                Box(
                    Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(barColor),
                )
                Spacer(Modifier.width(8.dp))
                // The quote is cut at three lines. Orphaned quotes are also struck through.
                Text(
                    quote,
                    color = colors.secondary,
                    maxLines = 3,
                    style = StarlingsType.footnote.copy(
                        textDecoration = if (orphaned) TextDecoration.LineThrough else null,
                    ),
                )
            }
        }
        // The orphaned caption appears whether or not a quote was shown.
        if (orphaned) {
            Text(
                stringResource(R.string.docs_passage_gone),
                color = colors.secondary,
                style = StarlingsType.caption,
            )
        }
        CommentView(thread.root)
        // Replies follow the root in list order, indented 12dp.
        thread.replies.forEach { CommentView(it, Modifier.padding(start = 12.dp)) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The reply button is hidden while the reply composer is open, so only one reply draft
            // exists per thread.
            if (!replying) {
                PlainButton(
                    stringResource(R.string.docs_reply),
                    onClick = { replying = true },
                    color = colors.accentMark,
                )
            }
            // Open threads offer resolve and send "resolved". Resolved threads offer reopen and
            // send "open".
            if (thread.isOpen) {
                PlainButton(
                    stringResource(R.string.docs_resolve),
                    onClick = remember(onStatus) { { onStatus("resolved") } },
                    color = colors.accentMark,
                )
            } else {
                PlainButton(
                    stringResource(R.string.docs_reopen),
                    onClick = remember(onStatus) { { onStatus("open") } },
                    color = colors.accentMark,
                )
            }
        }
        if (replying) {
            // replying is cleared only after onReply returns. A failed post throws first, so the
            // composer stays open with its text.
            Composer(
                stringResource(R.string.docs_reply_placeholder),
                stringResource(R.string.docs_reply_submit),
                {
                    onReply(it)
                    replying = false
                },
                { replying = false },
            )
        }
    }
}
