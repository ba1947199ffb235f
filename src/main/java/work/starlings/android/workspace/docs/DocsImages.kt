/*
 * Compose UI for a document's images: a link header with a cover, a scrolling screenshot strip
 * that can upload and remove images, and a dialog preview. Every image is drawn by
 * DocsRemoteImage, which first checks DocsImageCache.shared under the image key plus a decode
 * edge, and otherwise runs its load lambda, decodes off the main thread and caches the bitmap.
 * Picker, clipboard and drag-and-drop uploads all go through the strip's attach helper. That
 * helper reads bytes with readImage, prepares each image with DocsImagePrep and uploads it, then
 * calls onChange so the caller can refresh. Failures show as text under the strip or in the dialog
 * instead of propagating, while CancellationException is always rethrown so coroutines stop when
 * their composable leaves.
 */
package work.starlings.android.workspace.docs

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.team.decodeImage

/**
 * Longest decode edge for thumbnails, handed to decodeImage; it is part of the cache key, so a
 * thumbnail and a large decode of the same image are cached as separate entries.
 */
private const val THUMB_EDGE = 512
/**
 * Decode edge for the preview dialog, four times the thumbnail edge.
 */
private const val LARGE_EDGE = 2048

/**
 * An image backed by the shared image cache, with [vector] as placeholder until it loads. A failed
 * `load` is not cached, so scrolling off and back on retries instead of sticking on a failed read.
 */
@Composable
private fun DocsRemoteImage(
    key: String,
    vector: ImageVector,
    modifier: Modifier = Modifier,
    edge: Int = THUMB_EDGE,
    contentScale: ContentScale = ContentScale.Crop,
    load: suspend () -> ByteArray?,
) {
    val colors = Starlings.colors
    // The same image at two sizes gets two keys, for example "k@512" for a thumbnail and "k@2048"
    // for the preview.
    val cacheKey = "$key@$edge"
    // Keyed on cacheKey so a new key reads the cache afresh instead of keeping the bitmap of the
    // previous key.
    var bitmap by remember(cacheKey) { mutableStateOf(DocsImageCache.shared.get(cacheKey)) }
    LaunchedEffect(cacheKey) {
        // A cache hit needs no load or decode.
        if (bitmap != null) return@LaunchedEffect
        val bytes = try {
            // Cancellation passes through so leaving composition still stops the effect; any other
            // exception, and a null result, end the effect with the placeholder showing and
            // nothing cached.
            load()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        } ?: return@LaunchedEffect
        // Decoding runs on the Default dispatcher to keep the main thread free; a null decode also
        // leaves the placeholder.
        val decoded = withContext(Dispatchers.Default) { decodeImage(bytes, edge) }
            ?: return@LaunchedEffect
        // Cached before the state is set, so any other composable asking for this key afterwards
        // skips the load.
        DocsImageCache.shared.put(cacheKey, decoded)
        bitmap = decoded
    }
    Box(modifier.background(colors.elevated), contentAlignment = Alignment.Center) {
        // Local copy so the delegated state can be smart-cast to non-null.
        val shown = bitmap
        if (shown != null) {
            Image(
                shown,
                null,
                Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            // Placeholder glyph shown while loading and after any failure.
            Icon(vector, null, Modifier.size(24.dp), tint = colors.secondary)
        }
    }
}

/**
 * The cover in a link document's header: the fetched preview image once the server has it, else
 * the document's first screenshot, else a link glyph. Reactive, so it fills in when the fetch
 * lands.
 */
@Composable
private fun LinkCoverImage(
    documentId: String,
    hasImage: Boolean,
    firstImageId: String?,
    data: DocsData,
    modifier: Modifier,
) {
    // Branch order is the priority: fetched preview image first, then the first screenshot, then
    // the bare glyph.
    when {
        hasImage -> {
            // The load lambda is remembered per data and document, so recomposition does not hand
            // a new lambda to the image each time.
            DocsRemoteImage(
                key = DocsImageKeys.cover(documentId),
                vector = Icons.Outlined.Link,
                modifier = modifier,
                load = remember(data, documentId) { { data.linkImage(documentId) } },
            )
        }

        firstImageId != null -> {
            DocsRemoteImage(
                key = DocsImageKeys.image(firstImageId),
                vector = Icons.Outlined.Link,
                modifier = modifier,
                load = remember(data, documentId, firstImageId) {
                    { data.imageData(documentId, firstImageId) }
                },
            )
        }

        else -> {
            // Each document gets its own key here, and the load always returns null, so the link
            // glyph stays and nothing is ever cached.
            DocsRemoteImage(
                key = "none:$documentId",
                vector = Icons.Outlined.Link,
                modifier = modifier,
                load = remember { { null } },
            )
        }
    }
}

/**
 * The source-link header for a link document: preview image, site, description, and the fetch
 * status, with an open button.
 */
@Composable
fun DocsLinkHeader(document: DocsDocumentDetail, data: DocsData) {
    val colors = Starlings.colors
    val uriHandler = LocalUriHandler.current
    // A document without a link draws no header at all.
    val link = document.link ?: return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed 120 by 80 dp cover; the first image's id is only used when the server has no
        // preview image.
        LinkCoverImage(
            documentId = document.id,
            hasImage = link.hasImage,
            firstImageId = document.images?.firstOrNull()?.id,
            data = data,
            modifier = Modifier.size(120.dp, 80.dp)
                .clip(RoundedCornerShape(StarlingsRadius.field)),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(link.site, color = colors.secondary, style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            link.description?.let { text ->
                Text(text, color = colors.primary, style = StarlingsType.footnote, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // Only the exact status "failed" shows an error line; a missing fetchError falls back
            // to the generic string.
            if (link.fetchStatus == "failed") {
                Text(
                    link.fetchError ?: stringResource(R.string.docs_page_failed),
                    color = colors.danger,
                    style = StarlingsType.caption,
                )
            }
            // The source open affordance, reachable with one tap from inside the document.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .clickable(role = Role.Button) {
                        // Any exception from openUri is swallowed, so a link that nothing can open
                        // does nothing instead of crashing.
                        runCatching { uriHandler.openUri(link.url) }
                    }
                    .padding(vertical = 6.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.OpenInNew,
                    null,
                    Modifier.size(14.dp),
                    tint = colors.accentMark,
                )
                Text(
                    stringResource(R.string.docs_open),
                    color = colors.accentMark,
                    style = StarlingsType.footnote,
                )
            }
        }
    }
}

/**
 * The screenshot strip: one thumbnail per image plus, when editable, an attach button, a
 * "paste image" button and a drop target for dragged image files. A tap opens the image larger
 * with its caption and, when editable, a remove action.
 */
@Composable
fun DocsImagesStrip(
    documentId: String,
    images: List<DocsImage>,
    data: DocsData,
    editable: Boolean,
    onChange: () -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states are keyed on documentId, so switching documents clears the spinner flag,
    // error and open preview.
    var uploading by remember(documentId) { mutableStateOf(false) }
    var error by remember(documentId) { mutableStateOf<String?>(null) }
    var preview by remember(documentId) { mutableStateOf<DocsImage?>(null) }
    // Resolved during composition because the paste click handler below cannot call
    // stringResource.
    val noImage = stringResource(R.string.docs_copy_image_first)

    // Takes a reader that returns every image's bytes up front. A failure there means nothing is
    // uploaded and the outer catch shows the error. A failure in preparing or uploading one image
    // is recorded and the loop moves on. For example, with three images where the second fails to
    // prepare, the first and third upload and the error shows the second's message. onChange runs
    // once afterwards, even after failures, but is skipped on cancellation.
    fun attach(read: suspend () -> List<ByteArray>) {
        scope.launch {
            uploading = true
            error = null
            try {
                for (bytes in read()) {
                    try {
                        val prepared = withContext(Dispatchers.Default) {
                            DocsImagePrep.prepare(bytes)
                        }
                        data.uploadImage(documentId, prepared)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = DocsData.describe(e)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = DocsData.describe(e)
            } finally {
                // Cleared in finally so the buttons and drop target are re-enabled whatever
                // happened.
                uploading = false
            }
            onChange()
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> if (uris.isNotEmpty()) attach { uris.map { readImage(context, it) } } }

    // Dropped files become uploads; everything else falls past the strip untouched.
    val activity = LocalActivity.current
    // Returning false declines the drop, so the event is not consumed by the strip.
    val onDrop: (DragAndDropEvent) -> Boolean = { event ->
        val dragEvent = event.toAndroidDragEvent()
        val clip = dragEvent.clipData
        val resolver = context.contentResolver
        // Only real Uri descriptions; the clip also carries label/intent items, which are skipped.
        val kept = clip?.let {
            // Clip items without a URI, such as plain text, are dropped by mapNotNull.
            val uris = (0 until it.itemCount).mapNotNull { index -> it.getItemAt(index).uri }
            // Each URI's MIME type comes from the content resolver, and DocsDrop.imageUris decides
            // which URIs are kept.
            DocsDrop.imageUris(uris) { uri -> resolver.getType(uri) }
        }.orEmpty()
        if (kept.isEmpty() || uploading) {
            // Drops are also declined while an upload is running, matching the disabled buttons.
            false
        } else {
            // Claim the read grant for the dropped URIs from the drag event.
            val permissions = activity?.requestDragAndDropPermissions(dragEvent)
            // All bytes are read before the grant is released, and the finally releases it whether
            // reading succeeds or throws.
            attach {
                try {
                    kept.map { uri -> readImage(context, uri) }
                } finally {
                    permissions?.release()
                }
            }
            // True tells the drag framework the drop was handled.
            true
        }
    }
    // The remembered target always calls the drop handler that is current at drop time.
    val latestDrop by rememberUpdatedState(onDrop)
    // Drives the hover border below.
    var acceptingDrop by remember(documentId) { mutableStateOf(false) }
    // A stable target object per document, so the drag modifier is not handed a fresh target on
    // every recomposition.
    val dropTarget = remember(documentId) {
        object : DragAndDropTarget {
            /**
             * Entering sets the hover flag; exiting or a drag ending elsewhere clears it so the
             * border never sticks.
             */
            override fun onEntered(event: DragAndDropEvent) { acceptingDrop = true }
            override fun onExited(event: DragAndDropEvent) { acceptingDrop = false }
            override fun onEnded(event: DragAndDropEvent) { acceptingDrop = false }
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Cleared before handling so the border goes away even when the drop is declined.
                acceptingDrop = false
                return latestDrop(event)
            }
        }
    }
    // Only an editable strip is a drop target; the border marks a drag hovering over it.
    val dropShape = RoundedCornerShape(StarlingsRadius.field)
    // Read-only strips get no drag modifier at all, so drags pass over them.
    val dropMods = Modifier.fillMaxWidth().let { base ->
        if (editable) {
            // Remembered so the accept check is a stable lambda; DocsDrop.accepts decides from the
            // drag's MIME types whether to take part.
            val shouldStartDrag = remember { { e: DragAndDropEvent -> DocsDrop.accepts(e.mimeTypes()) } }
            base.dragAndDropTarget(
                shouldStartDragAndDrop = shouldStartDrag,
                target = dropTarget,
            )
        } else {
            base
        }
    }.then(
        if (acceptingDrop) Modifier.border(1.5.dp, colors.accentMark, dropShape) else Modifier,
    )

    Column(dropMods, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.docs_screenshots),
                color = colors.secondary,
                style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
            // Small spinner next to the title for as long as an attach is running.
            if (uploading) {
                CircularProgressIndicator(Modifier.size(12.dp), color = colors.secondary, strokeWidth = 1.5.dp)
            }
            Spacer(Modifier.weight(1f))
            if (editable) {
                // Both buttons are disabled during an upload, so a second batch cannot start over
                // the first.
                StripButton(
                    icon = Icons.Filled.Add,
                    label = stringResource(R.string.docs_add),
                    enabled = !uploading,
                    onClick = { picker.launch("image/*") },
                )
                // The clipboard is read right away on the click; with no image URI in it, only the
                // error is set and nothing uploads.
                StripButton(
                    icon = Icons.Outlined.ContentPaste,
                    label = stringResource(R.string.docs_paste),
                    enabled = !uploading,
                    onClick = {
                        val uri = clipboardImage(context)
                        if (uri == null) {
                            // Shows the hint under the strip instead of starting an upload.
                            error = noImage
                        } else {
                            attach { listOf(readImage(context, uri)) }
                        }
                    },
                )
            }
        }
        // With no images, editable strips show a hint and read-only strips show only the title
        // row.
        if (images.isNotEmpty()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Fallback accessibility label for thumbnails without a caption.
                val screenshotLabel = stringResource(R.string.docs_screenshot)
                for (image in images) {
                    // Thumbnails use the default thumbnail edge; a tap opens the preview dialog
                    // for that image.
                    DocsRemoteImage(
                        key = DocsImageKeys.image(image.id),
                        vector = Icons.Outlined.Image,
                        modifier = Modifier.size(112.dp, 72.dp)
                            .clip(RoundedCornerShape(StarlingsRadius.field))
                            .border(1.dp, colors.border, RoundedCornerShape(StarlingsRadius.field))
                            .clickable(role = Role.Button) { preview = image }
                            .semantics { contentDescription = image.caption ?: screenshotLabel },
                        load = { data.imageData(documentId, image.id) },
                    )
                }
            }
        } else if (editable) {
            Text(
                stringResource(R.string.docs_images_empty),
                color = colors.secondary,
                style = StarlingsType.caption,
            )
        }
        // Last error from attach or paste; it is cleared when the next attach starts.
        error?.let { Text(it, color = colors.danger, style = StarlingsType.caption) }
    }
    // The dialog exists only while a preview is set. Removal closes it and calls onChange so the
    // list can refresh.
    preview?.let { shown ->
        DocsImagePreview(
            documentId = documentId,
            image = shown,
            data = data,
            editable = editable,
            onDismiss = { preview = null },
            onRemoved = {
                preview = null
                onChange()
            },
        )
    }
}

@Composable
private fun StripButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = Starlings.colors
    // Disabled buttons switch to the secondary colour as their only visual cue.
    val tint = if (enabled) colors.accentMark else colors.secondary
    Row(
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = tint)
        Text(
            label,
            color = tint,
            style = StarlingsType.footnote,
        )
    }
}

/**
 * Preview dialog for one image at the large decode edge with its caption; editable documents also
 * get a remove button that deletes the image on the server and reports back through onRemoved.
 */
@Composable
private fun DocsImagePreview(
    documentId: String,
    image: DocsImage,
    data: DocsData,
    editable: Boolean,
    onDismiss: () -> Unit,
    onRemoved: () -> Unit,
) {
    val palette = Starlings.colors
    val scope = rememberCoroutineScope()
    // Not keyed because the dialog leaves composition when the preview is cleared, which resets
    // both.
    var removing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth()
                .background(palette.canvas, RoundedCornerShape(StarlingsRadius.control))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Same image key as the thumbnail but a different edge, so this is a separate cache
            // entry and loads the data again on first open.
            DocsRemoteImage(
                key = DocsImageKeys.image(image.id),
                vector = Icons.Outlined.Image,
                modifier = Modifier.fillMaxWidth()
                    .heightIn(160.dp, 480.dp)
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(StarlingsRadius.control))
                    .semantics { contentDescription = image.caption ?: "" },
                edge = LARGE_EDGE,
                contentScale = ContentScale.Fit,
                load = { data.imageData(documentId, image.id) },
            )
            image.caption?.let { Text(it, color = palette.secondary, style = StarlingsType.footnote) }
            error?.let { Text(it, color = palette.danger, style = StarlingsType.caption) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (editable) {
                    BorderedButton(
                        text = stringResource(R.string.docs_remove),
                        enabled = !removing,
                        compact = true,
                        foreground = palette.danger,
                        onClick = {
                            removing = true
                            scope.launch {
                                // The remove button is already disabled before the coroutine
                                // starts, so a double tap cannot send a second delete.
                                try {
                                    data.deleteImage(documentId, image.id)
                                    // Only a successful delete reports removal, which closes the
                                    // dialog.
                                    onRemoved()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // On failure the dialog stays open with the message and the
                                    // button comes back.
                                    error = DocsData.describe(e)
                                }
                                // Skipped when cancelled, since the rethrow leaves the coroutine
                                // before this line.
                                removing = false
                            }
                        },
                    )
                }
                Spacer(Modifier.weight(1f))
                FilledButton(
                    text = stringResource(R.string.docs_done),
                    onClick = onDismiss,
                    compact = true,
                )
            }
        }
    }
}

/** The clipboard's first image, if it offers one, as a content URI the read helper understands. */
private fun clipboardImage(context: Context): Uri? {
    // Null when the clipboard service is unavailable or the clipboard is empty.
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
    val resolver = context.contentResolver
    // Picks the first item that has a URI whose resolved type starts with "image/"; an unknown
    // type counts as no match, so text-only clips give null.
    return (0 until clip.itemCount)
        .mapNotNull { index -> clip.getItemAt(index).uri }
        .firstOrNull { uri -> resolver.getType(uri)?.startsWith("image/") == true }
}

/**
 * A picked/pasted image URI to raw bytes, read on the IO dispatcher. Oversized inputs fail with a
 * clear error instead of loading.
 */
internal suspend fun readImage(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // A provider that returns no stream fails with a user-facing message instead of null.
    val stream = context.contentResolver.openInputStream(uri) ?: throw DocsImagePrep.Failure(
        "That file is not an image.",
    )
    // The stream is closed by use even when the size check throws.
    stream.use { input ->
        val output = ByteArrayOutputStream()
        // Reads in 64 KiB chunks.
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            // The cap is 41,943,040 bytes, checked after each write. A 50 MiB file therefore fails
            // on the 641st full chunk, having buffered at most one chunk past the limit.
            if (output.size() > 40 * 1024 * 1024) {
                throw DocsImagePrep.Failure("That image is too large.")
            }
        }
        // Returns the whole file as one array; decoding and preparing happen later in the caller.
        output.toByteArray()
    }
}
