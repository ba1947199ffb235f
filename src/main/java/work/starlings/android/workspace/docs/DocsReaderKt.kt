package work.starlings.android.workspace.docs

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.CategoryPicker
import work.starlings.android.ui.MarkdownText
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.toast

@Composable
private fun Editor(detail: DocsDocumentDetail, model: DocsEditorModel, data: DocsData, state: DocsRailState) {
    val colors = Starlings.colors
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // This scope is cancelled when the editor leaves composition, which also cancels image opening
    // and saving started from it.
    val scope = rememberCoroutineScope()
    val core = remember { work.starlings.android.core.CoreAccess.of(context) }
    val linked = core.isLinked()
    // The directory is rebuilt when the data or the link status changes; it gets a core-backed
    // source only while linked, and none otherwise.
    val directory = remember(data, linked) {
        DocsSubjectDirectory(data, if (core.isLinked()) CoreDocsSource(core) else null)
    }
    // These flags are keyed on the document id, so opening another document leaves preview off and
    // closes both sheets.
    var preview by remember(detail.id) { mutableStateOf(false) }
    var shareOpen by remember(detail.id) { mutableStateOf(false) }
    var signOpen by remember(detail.id) { mutableStateOf(false) }
    if (shareOpen) {
        DocsShareSheet(
            documentId = detail.id,
            documentTitle = model.title,
            initial = detail.visibility,
            data = data,
            onUpdated = model::applyShared,
            onDismiss = { shareOpen = false },
        )
    }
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
    // Keyed on the document id so each document gets its own requester for the body field.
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
            // Read here because stringResource is composable and cannot be called inside the
            // semantics block below.
            val titlePlaceholder = stringResource(R.string.docs_field_title)
            // Next asks the body field for focus only while it is shown; the request is wrapped in
            // runCatching so a focus request that fails does nothing instead of throwing.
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
                        // The placeholder sits under the field in the same box and is drawn only
                        // while the title is empty.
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
            if (detail.editable) {
                // Link saves take no category.
                if (!detail.isLinkSave) {
                    CategoryPicker(
                        value = model.category,
                        categories = model.categories,
                        noneLabel = stringResource(R.string.docs_no_category),
                        label = stringResource(R.string.docs_category),
                        onChange = {
                            model.category = it
                            model.edited()
                        },
                    )
                }
                // The icon and its description show the mode the button switches to, not the
                // current one.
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
                    Text(
                        text = state.label(it),
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                    )
                }
            }
            // Sharing is offered whether or not the document is editable.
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
            // Opens the document's public link, built from its path.
            IconButton(onClick = { editorOpen(uriHandler, DocsRules.publicLink(detail.path)) }) {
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
            // Blank or missing parts are dropped before joining. With both present the line reads
            // "A · B"; with neither, no metadata text is shown. For a read-only document the
            // last-edit label is wrapped in the synced string.
            val meta = listOf(
                detail.updatedBy?.takeIf { it.isNotEmpty() },
                DocsRules.updatedLabel(detail.updatedAt)
                    ?.let { if (detail.editable) it else stringResource(R.string.docs_synced, it) },
            ).filterNotNull()
            if (meta.isNotEmpty()) {
                Text(
                    text = meta.joinToString(" · "),
                    style = StarlingsType.footnote,
                    color = colors.secondary,
                )
            }
            // Link saves show their link header and images.
            if (detail.isLinkSave) {
                DocsLinkHeader(detail = detail, data = data)
                // A link save without images passes an empty list, so the strip always gets a
                // list.
                DocsImagesStrip(
                    documentId = detail.id,
                    images = detail.images ?: emptyList(),
                    data = data,
                    editable = detail.editable,
                    onOpened = { openImages(scope, model, data, detail) },
                )
            }
            // Subject changes update the model the same way as the share sheet; failures appear as
            // a danger toast.
            DocsSubjectEditor(
                documentId = detail.id,
                subjects = detail.subjects,
                data = data,
                directory = directory,
                onUpdated = model::applyShared,
                onFailed = { toast(it, work.starlings.android.ui.ToastTone.DANGER) },
            )
            // A read-only document gets a lock banner. The button to open it in its source system
            // appears only when a source URL is present.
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
                    Text(
                        text = stringResource(R.string.docs_mirrored),
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                        modifier = Modifier.weight(1f),
                    )
                    // Open the mirrored document in its source system.
                    detail.sourceUrl?.let { url ->
                        val system = detail.sourceSystem.replaceFirstChar { it.uppercaseChar() }
                        // Only the first character of the source system is upper-cased, so "wiki"
                        // is labelled "Wiki".
                        PlainButton(
                            title = stringResource(R.string.docs_open_in, system),
                            onClick = { editorOpen(uriHandler, url) },
                            tone = colors.accentMark,
                        )
                    }
                }
            }
            // A zero-height spacer still takes the column's 8dp spacing, so this adds one more 8dp
            // gap below the last metadata row and before the divider.
            Spacer(Modifier.height(0.dp))
        }
        HorizontalDivider(color = colors.border, thickness = 1.dp)
        // Editor: a raw monospace field, or the rendered preview.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Comments appear only in the preview, below the rendered body.
            if (showingPreview) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    MarkdownText(model.body)
                    HorizontalDivider(color = colors.border, thickness = 1.dp)
                    DocsComments(documentId = detail.id, data = data)
                }
            } else {
                // The padding comes after verticalScroll, so it is inside the scrolled content and
                // moves with the text.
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
        // The footer's save runs in this composable's coroutine scope.
        Footer(
            detail = detail,
            model = model,
            showingPreview = preview,
            onEdit = { preview = true },
            onSave = { save(scope, model) },
        )
    }
}
