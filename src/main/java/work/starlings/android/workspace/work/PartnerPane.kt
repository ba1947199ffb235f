/*
 * Shows one partner organisation in an inspector pane and lets the user edit, merge or delete it
 * and add contacts to it. PartnerPane first paints any snapshot the store already holds, then
 * loads the record again in an effect keyed on the subject id and a retry counter. Any action that
 * changes the server copy bumps that counter to reload. A load that lands on a merge survivor goes
 * through adoptSurvivor, which moves recents and favorite pins to the survivor, before the host is
 * asked to show the survivor instead. PartnerAbout and PartnerRelated draw the metadata and the
 * related project and lead lists from the loaded record.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.FavoritesStore
import work.starlings.android.workspace.LocalFavorites
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.android.workspace.home.RecentRows
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline

/**
 * A partner organisation's inspector surface: its typed metadata,
 * its related projects and leads, its contacts (tappable), the
 * quick-add contact sheet, and the destructive **Delete** behind a
 * confirmation.
 */
@Composable
fun PartnerPane(
    store: WorkStore,
    subject: SubjectRef,
    onOpenSubject: (SubjectRef) -> Unit,
    onOpenContact: (String) -> Unit,
    /** Landed on a MERGE survivor (reached by re-resolving the
     *  stale id): move the inspector to it without losing the
     *  pane and its pins there. */
    onReplace: (SubjectRef) -> Unit = {},
    /** The organization was merged away or deleted: close the panel. */
    onGone: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val favorites = LocalFavorites.current
    // Seeded from the store's snapshot so a pane opened again shows its last record at once, with
    // no placeholder while the fresh load runs.
    val cached = remember(subject.id) { mutableStateOf(store.partnerSnapshot(subject.id)) }
    val detail = cached
    val error = remember(subject.id) { mutableStateOf<String?>(null) }
    val loading = remember(subject.id) { mutableStateOf(false) }
    // Unlike the state above, these flags (except `deleting`) are not keyed on `subject.id` and
    // carry over when the pane is given a new subject.
    val retry = remember { mutableStateOf(0) }
    val addingContact = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val merging = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember(subject.id) { mutableStateOf(false) }
    // Lets the delete coroutine read the subject the pane shows when the call ends, not the one
    // captured when it started.
    val currentSubjectId = rememberUpdatedState(subject.id)

    // Runs again when the subject changes or when retry is bumped by the error notice, a merge
    // that kept this organisation, or a saved contact. A change of key cancels the load in flight.
    LaunchedEffect(subject.id, retry.value) {
        // Placeholder rows appear only when nothing is cached yet; a reload over a cached record
        // keeps the old content on screen.
        loading.value = detail.value == null
        try {
            val wire = store.partner(subject.id)
            error.value = null
            val mergedFrom = wire.mergedFrom
            // The survivor case applies only when the server returns another id. A record carrying
            // mergedFrom under the requested id is shown as normal.
            if (mergedFrom != null && wire.id != subject.id) {
                // A MERGE survivor: re-point the recent, move the
                // favorite pin, and transplant the inspector here —
                // never paint the survivor's record as if the row
                // were still the one asked for.
                val survivor = SubjectRef(
                    kind = CrmSubjectKind.ORGANIZATION,
                    id = wire.id,
                    title = wire.title,
                    projectID = null,
                )
                adoptSurvivor(
                    context = context,
                    owner = store.selfEmail ?: "",
                    favorites = favorites,
                    mergedId = mergedFrom,
                    survivor = survivor,
                )
                // Returning before detail is set keeps the survivor's data out of this pane; the
                // finally block still clears loading.
                onReplace(survivor)
                return@LaunchedEffect
            }
            detail.value = wire
        } catch (e: Exception) {
            // Cancellation must propagate so a load dropped for a new subject or retry value is
            // not shown as an error message.
            if (e is CancellationException) throw e
            error.value = e.workMessage()
        } finally {
            loading.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The notice sits above any cached content, so a failed reload still leaves the last good
        // record visible below it.
        error.value?.let { message ->
            WorkSection(content = {
                val retryText = context.resources.getString(R.string.work_retry)
                WorkErrorNotice(
                    message = message,
                    retryLabel = retryText,
                    onRetry = { retry.value++ },
                )
            })
        }
        detail.value?.subtitle
            ?.takeIf { it.isNotEmpty() }
            ?.let { locator ->
                WorkSection(content = { WorkNote(locator) })
            }

        val wire = detail.value
        // With no record and no load running, as after a first load fails, only the error notice
        // and nothing else is drawn.
        if (wire == null) {
            if (loading.value) {
                WorkSection(content = { WorkPlaceholderRows() })
            }
        } else {
            PartnerAbout(wire) { url ->
                runCatching {
                    // runCatching swallows any failure to start a viewer for the URL, such as no
                    // app being able to handle it, so a tap on the website row can't crash the
                    // pane.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                }
            }
            // The section title and the empty-list text both use the workspace's own plural nouns
            // for projects and leads.
            PartnerRelated(
                store.kindNames.project.plural,
                wire.related?.projects.orEmpty(),
                CrmSubjectKind.PROJECT,
                context.resources.getString(
                    R.string.work_no_partner_projects,
                    SubjectKindNames.mid(store.kindNames.project.plural),
                ),
                store.pipelines,
                onOpenSubject,
            )
            PartnerRelated(
                store.kindNames.lead.plural,
                wire.related?.leads.orEmpty(),
                CrmSubjectKind.LEAD,
                context.resources.getString(
                    R.string.work_no_partner_leads,
                    SubjectKindNames.mid(store.kindNames.lead.plural),
                ),
                store.pipelines,
                onOpenSubject,
            )
            WorkSection(
                header = {
                    WorkHeaderTitle(context.resources.getString(R.string.work_contacts))
                },
                content = {
                val contacts = wire.related?.contacts.orEmpty()
                if (contacts.isEmpty()) {
                    WorkNote(context.resources.getString(R.string.work_no_contacts))
                }
                contacts.forEach { contact ->
                    val detailLine = listOfNotNull(contact.title, contact.email)
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { onOpenContact(contact.id) }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Falls back to the unnamed string when ContactLines.name returns null.
                        Text(
                            ContactLines.name(contact.name, contact.email)
                                ?: context.resources.getString(R.string.work_unnamed),
                            style = StarlingsType.body,
                            color = Starlings.colors.primary,
                        )
                        if (detailLine.isNotEmpty()) {
                            Text(
                                detailLine,
                                style = StarlingsType.footnote,
                                color = Starlings.colors.secondary,
                            )
                        }
                    }
                    WorkDivider()
                }
                WorkActionRow(
                    title = context.resources.getString(R.string.work_add_contact),
                    onClick = { addingContact.value = true },
                    showsDivider = true,
                )
            })
            // While a delete is running, the row changes its label and is disabled so it can't be
            // started a second time.
            WorkSection(content = {
                WorkActionRow(
                    title = stringResource(R.string.work_edit_organization),
                    onClick = { editing.value = true },
                )
                WorkDivider()
                WorkActionRow(
                    title = stringResource(R.string.work_merge_ellipsis),
                    onClick = { merging.value = true },
                )
                WorkDivider()
                WorkActionRow(
                    title = stringResource(
                        if (deleting.value) R.string.work_deleting
                        else R.string.work_delete,
                    ),
                    onClick = { confirmDelete.value = true },
                    enabled = !deleting.value,
                    destructive = true,
                )
            })
        }
    }
    // The editor opens only once a record exists, even if editing was set earlier.
    detail.value?.takeIf { editing.value }?.let { current ->
        OrganizationEditorSheet(
            store = store,
            detail = current,
            onDismiss = { editing.value = false },
            onSaved = { edited ->
                editing.value = false
                detail.value = edited
                if (edited.title != subject.title) {
                    // After a rename, the new title is handed to the host so its reference and any
                    // header built from it do not keep the old name.
                    onReplace(
                        SubjectRef(
                            CrmSubjectKind.ORGANIZATION,
                            edited.id,
                            edited.title,
                            null,
                        ),
                    )
                }
            },
        )
    }
    // This organisation is passed as the first argument of mergeOrganizations and the chosen one
    // as absorbed. The server's answer decides which id survives.
    if (merging.value) {
        MergeSheet(
            title = context.resources.getString(R.string.work_merge_organization),
            searchPlaceholder = context.resources.getString(R.string.work_search_organizations),
            name = subject.title,
            message = context.resources.getString(R.string.work_merge_organization_message),
            onDismiss = { merging.value = false },
            search = { needle ->
                store.organizationMergeCandidates(needle, subject.id)
            },
            merge = { absorbed -> store.mergeOrganizations(subject.id, absorbed) },
            onMerged = { answer ->
                merging.value = false
                // Retire the recent entries of the absorbed organizations.
                answer.merged.filter { it != answer.kept }.forEach { absorbed ->
                    val owner = store.selfEmail.orEmpty()
                    // The three-argument call passes no replacement row, whereas adoptSurvivor
                    // passes the survivor's row.
                    HomeRecents.replace(
                        context,
                        owner,
                        absorbed,
                    )
                }
                if (answer.kept == subject.id) retry.value++
                else onGone()
            },
        )
    }
    // The confirmation dialog closes at once. The deleting flag keeps a second confirm from
    // launching another request while one is running.
    if (confirmDelete.value) {
        OrganizationDeleteDialog(
            name = subject.title,
            onDismiss = { confirmDelete.value = false },
            onDelete = {
                confirmDelete.value = false
                if (!deleting.value) {
                    deleting.value = true
                    // The re-run guard stays until the delete
                    // ATTEMPT ends, success or failure.
                    scope.launch {
                        // The coroutine runs in the composition's scope, not in an effect keyed on
                        // the subject, so it is not cancelled when the pane switches to another
                        // subject.
                        try {
                            store.deleteOrganization(subject.id)
                            // The id check sends onGone, and on failure the error, only while the
                            // pane still shows the deleted subject.
                            if (currentSubjectId.value == subject.id) onGone()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            if (currentSubjectId.value == subject.id) error.value = e.workMessage()
                        } finally {
                            deleting.value = false
                        }
                    }
                }
            },
        )
    }

    // The new contact is created with this organisation already set as its relation. A save bumps
    // retry so the contacts list reloads from the server.
    if (addingContact.value) {
        ContactEditorSheet(
            store = store,
            contact = null,
            onDismiss = { addingContact.value = false },
            organization = Relation(subject.id, subject.title),
            onSaved = {
                addingContact.value = false
                retry.value++
            },
        )
    }
}

/**
 * ABOUT — the organisation metadata (industry, website, free-text
 * description), hidden as a whole when every field is absent.
 */
@Composable
private fun PartnerAbout(wire: CrmSubjectDetailWire, onOpen: (String) -> Unit) {
    // Industry, website and description are trimmed first, so a value of only whitespace counts as
    // absent.
    val context = LocalContext.current
    val industry = wire.industry?.trim().orEmpty()
    val website = wire.url?.trim().orEmpty()
    val description = wire.description?.trim().orEmpty()
    // With all three fields empty the whole section, header included, is skipped.
    if (industry.isEmpty() && website.isEmpty() && description.isEmpty()) return
    WorkSection(
        header = { WorkHeaderTitle(context.resources.getString(R.string.work_about)) },
        content = {
            var first = true
            fun divider(): Boolean =
                if (first) { first = false; false } else true
            if (industry.isNotEmpty()) {
                // This row draws no divider but still calls divider() to mark that the first row
                // is used. With industry and description both present, industry has no line above
                // it and description gets one.
                divider()
                WorkLabeledRow(context.resources.getString(R.string.work_industry), industry)
            }
            if (website.isNotEmpty()) {
                if (divider()) WorkDivider()
                val desc = context.resources.getString(R.string.work_open_website, website)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { onOpen(website) }
                        .clearAndSetSemantics {
                            // Replacing the child semantics makes a screen reader announce one
                            // button with the open-website text instead of reading the two labels
                            // separately.
                            contentDescription = desc
                            role = Role.Button
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        context.resources.getString(R.string.work_website),
                        style = StarlingsType.body,
                        color = Starlings.colors.primary,
                    )
                    // The weighted spacer pushes the URL to the trailing edge. The URL is held to
                    // one line and ends with an ellipsis when it is too long.
                    Spacer(Modifier.weight(1f))
                    Text(
                        website,
                        style = StarlingsType.body,
                        color = Starlings.colors.accent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (description.isNotEmpty()) {
                // divider() returns false only on its first call, so each row after the first gets
                // a divider and no row gets one above it.
                if (divider()) WorkDivider()
                Text(
                    description,
                    style = StarlingsType.body,
                    color = Starlings.colors.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                )
            }
        },
    )
}

/**
 * A RELATED PROJECTS / RELATED LEADS section: rows open the subject
 * at its CRM kind, the plural/empty text follows the workspace's
 * overridable nouns (passed in, built at the call site).
 */
@Composable
private fun PartnerRelated(
    title: String,
    rows: List<CrmRelatedRow>,
    kind: CrmSubjectKind,
    empty: String,
    pipelines: List<Pipeline>,
    onOpen: (SubjectRef) -> Unit,
) {
    // The empty note and the rows both sit in the same section, so an empty list still shows the
    // header.
    val context = LocalContext.current
    WorkSection(
        header = { WorkHeaderTitle(title) },
        content = {
            if (rows.isEmpty()) WorkNote(empty)
            rows.forEachIndexed { index, item ->
                if (index > 0) WorkDivider()
                // A null or empty title falls back to the untitled string, and that string is also
                // the title passed to onOpen.
                val rowTitle = item.title?.takeIf { it.isNotEmpty() }
                    ?: context.resources.getString(R.string.work_untitled)
                // Projects get a folder icon and leads get a flag icon, and only lead rows are
                // tinted. The locator text comes from SubjectPipelines.label for the row's kind
                // and status.
                WorkSidebarRow(
                    icon = if (kind == CrmSubjectKind.PROJECT) Icons.Filled.Folder
                        else Icons.Filled.Flag,
                    title = rowTitle,
                    locator = SubjectPipelines.label(pipelines, kind, null, item.status),
                    onClick = { onOpen(SubjectRef(kind, item.id, rowTitle, null)) },
                    tinted = kind == CrmSubjectKind.LEAD,
                )
            }
        },
    )
}

/**
 * Moves the signed-in owner's traces of a merged-away subject onto its survivor: first the recents
 * entry, then the favorite pin. Each later step is skipped when its input is missing.
 */
suspend fun adoptSurvivor(
    context: Context,
    owner: String,
    favorites: FavoritesStore?,
    mergedId: String,
    survivor: SubjectRef,
) {
    // The recents entry for the merged id is swapped for a row pointing at the survivor. This
    // happens even when the pin is not moved.
    HomeRecents.replace(
        context,
        owner,
        mergedId,
        RecentRows.subject(survivor.kind.value, survivor.id, survivor.title),
    )
    // If FavoriteTargets can't build a target for either id, or there is no favorites store, the
    // function stops after updating recents.
    val oldTarget =
        FavoriteTargets.crmSubject(survivor.kind.value, mergedId) ?: return
    val newTarget =
        FavoriteTargets.crmSubject(survivor.kind.value, survivor.id) ?: return
    val pin = favorites ?: return
    // A pin is moved only when the old id was pinned, so the survivor is never pinned unless the
    // merged subject was.
    if (!pin.isFavorite(oldTarget)) return
    // Moving the pin is best effort; a failure leaves the old pin in place.
    try {
        // The new pin is set before the old one is cleared. A failure between the two calls leaves
        // both pinned rather than neither.
        pin.setFavorite(newTarget, true)
        pin.setFavorite(oldTarget, false)
    } catch (e: Exception) {
        // Cancellation still propagates, while any other failure is ignored.
        if (e is CancellationException) throw e
    }
}
