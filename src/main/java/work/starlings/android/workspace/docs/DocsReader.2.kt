package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType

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
 * Any exception thrown by openUri is captured in the returned Result instead of propagating to the
 * caller.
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

private fun CoroutineScope.launchReload(
    model: DocsEditorModel,
    data: DocsData,
    detail: DocsDocumentDetail,
) {
    // The job runs in the caller's scope and is cancelled along with it.
    launch {
        reloadEditorJob(model, data, detail)
    }
}

/**
 * The Result is discarded, so a link that cannot be opened is silently ignored.
 */
private fun openLinkOrIgnore(url: String, uriHandler: androidx.compose.ui.platform.UriHandler) {
    openLink(uriHandler, url)
}

private fun CoroutineScope.launchSave(model: DocsEditorModel) {
    launch {
        saveEditorJob(model)
    }
}

@Composable
private fun Footer(
    detail: DocsDocumentDetail,
    editor: DocsEditorModel,
    preview: Boolean,
    onShowPreview: () -> Unit,
    onRetrySave: () -> Unit,
) {
    val colors = Starlings.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The open-comments link appears only while editing an editable document with at least one
        // open annotation, and it switches to preview.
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
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                PlainButton(
                    text = pluralStringResource(
                        R.plurals.docs_open_comments,
                        detail.openAnnotations,
                        detail.openAnnotations,
                    ),
                    onClick = onShowPreview,
                    tint = colors.accentMark,
                )
            }
        }
        // Binding saveState to a local lets the Failed branch smart-cast and read message from one
        // consistent value.
        when (val state = editor.saveState) {
            // A clean editable document shows its saved version, while a read-only one shows the
            // mirrored label instead.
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
                Icon(
                    imageVector = Icons.Outlined.WarningAmber,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.danger,
                )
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
                    tint = colors.accentMark,
                )
            }
        }
        // The weighted spacer absorbs the remaining width, pushing the path to the end edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = detail.path,
            color = colors.secondary,
            style = StarlingsType.footnote,
            maxLines = 1,
            overflow = TextOverflow.StartEllipsis,
        )
    }
}
