package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import work.starlings.android.R
import work.starlings.android.ui.EmptyState
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.docs.DocsFiling
import work.starlings.android.workspace.docs.DocsReader
import work.starlings.android.workspace.docs.DocsRailState
import work.starlings.android.workspace.docs.DocsSelection
import work.starlings.android.workspace.docs.DocsListPage
import work.starlings.android.workspace.docs.LinkSaveSheet
import work.starlings.android.workspace.docs.NewDocumentSheet
import work.starlings.contracts.CrmSubjectKind

/**
 * The Docs selection a CRM subject maps to; an organization is filed under the
 * "organization" kind, any other subject under its own kind.
 */
fun SubjectRef.docsSelection(): DocsSelection.Subject = DocsSelection.Subject(
    if (kind == CrmSubjectKind.ORGANIZATION) "organization" else kind.value,
    id,
    title,
)

/**
 * The Documents surface for a company or a person. It lists the subject's documents
 * through the Docs rail and raises the Docs sheets scoped to the subject; opening a
 * document hands its id and title to [onRead].
 */
@Composable
fun SubjectDocumentsPane(
    store: WorkStore,
    rail: DocsRailState,
    subject: SubjectRef,
    sheet: DocumentsSheet?,
    onSheet: (DocumentsSheet?) -> Unit,
    onRead: (id: String, title: String) -> Unit,
) {
    val context = LocalContext.current
    // Tied to this pane's composition, so a create that is under way keeps running after its sheet
    // is dismissed and stops only when the pane leaves.
    val scope = rememberCoroutineScope()
    val data = store.docs
    // Re-mapped only when the subject's id or title changes.
    val selection = remember(subject.id, subject.title) { subject.docsSelection() }

    // Bumped after a document is created or saved here so the listing refreshes.
    var revision by remember { mutableIntStateOf(0) }

    // Loads the rail summary once if it isn't there yet.
    LaunchedEffect(rail) {
        // Keyed on the rail instance, so this runs again only for a new rail, and skips the load
        // when a summary is already there.
        if (rail.summary == null) rail.load()
    }

    // The note a document created here is stamped with.
    val createdMessage = stringResource(R.string.docs_created_from)

    DocsListPage(
        selection,
        data,
        rail,
        { onRead(it.id, it.title) },
        revision,
        true,
    ) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The detail line shows the mapped kind, so an organization reads as "organization".
            EmptyState(
                stringResource(R.string.docs_pane_empty),
                Icons.Outlined.Description,
                stringResource(R.string.docs_pane_empty_detail, selection.kind),
                Modifier.heightIn(max = 220.dp),
            )
            FilledButton(
                stringResource(R.string.docs_new_document),
                { onSheet(DocumentsSheet.NEW) },
                icon = Icons.Filled.Add,
                compact = true,
            )
        }
    }

    when (sheet) {
        DocumentsSheet.NEW -> NewDocumentSheet(
            stringResource(
                R.string.docs_filed_in_folder,
                DocsFiling.createFolder(selection),
            ),
            rail.categoryChoices,
            { title, category ->
                if (title.isNotEmpty()) scope.launch {
                    // An empty title launches nothing, but a whitespace-only title still passes
                    // this check.
                    try {
                        // Files into the same folder the sheet's label shows, since both are
                        // derived from the same selection.
                        val detail = data.create(
                            DocsCreateDocument(
                                title = title,
                                folderPath = DocsFiling.createFolder(selection),
                                category = category,
                                subjects = DocsFiling.createSubjects(selection),
                                message = createdMessage,
                            ),
                        )
                        // Bumped before handing off to the reader, so the listing reloads and
                        // includes the new document.
                        revision++
                        onRead(detail.id, detail.title)
                    } catch (e: CancellationException) {
                        // Rethrown so that leaving the composition cancels a pending create
                        // quietly; without this the catch below would swallow the cancellation and
                        // show a failure toast.
                        throw e
                    } catch (e: Exception) {
                        // A failed create leaves revision unchanged and only shows a toast; the
                        // sheet is not closed here.
                        toast(DocsData.describe(e), ToastTone.DANGER)
                    }
                }
            },
            { onSheet(null) },
        )

        // Saved links go to the link folder rather than the create folder, but are tagged with the
        // same subjects.
        DocumentsSheet.LINK -> LinkSaveSheet(
            data,
            DocsFiling.linkFolder(selection),
            DocsFiling.createSubjects(selection),
            { saved ->
                revision++
                onRead(saved.id, saved.title)
            },
            { onSheet(null) },
        )

        // No sheet is raised.
        null -> Unit
    }
}

/**
 * The in-app reader for one document of a subject, read through the shared
 * `DocsData`; the rail summary is loaded first if it isn't there yet.
 */
@Composable
fun SubjectDocumentReader(
    store: WorkStore,
    rail: DocsRailState,
    id: String,
) {
    LaunchedEffect(rail) {
        if (rail.summary == null) rail.load()
    }
    DocsReader(
        id,
        store.docs,
        rail,
    )
}
