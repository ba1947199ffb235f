package work.starlings.android.workspace.work

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmSubjectKind

@Composable
fun ContactScreen(store: WorkStore, id: String, onBack: () -> Unit, onOpenSubject: (SubjectRef) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Only these three are keyed on id, so a new id drops the old contact, redirect and error; the
    // flags below carry over.
    val seen = remember(id) { mutableStateOf<String?>(null) }
    val item = remember(id) { mutableStateOf<CrmContactDetail?>(null) }
    val query = remember(id) { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val erasing = remember { mutableStateOf(false) }
    // Keyed on id, reload and seen, so a new id, a retry bump or a merge redirect each start a
    // fresh fetch and cancel any fetch still running.
    LaunchedEffect(id, reload.value, seen.value) {
        try {
            // After a merge redirect, seen holds the survivor's id and takes over from the id that
            // was passed in.
            val shownId = seen.value ?: id
            val response = store.client.call(WorkExtraRoutes.contact(shownId))
            // A merged contact answers with its survivor; follow it and
            // replace the old entry in the recents.
            val mergedFrom = response.contact.mergedFrom
                ?.takeIf { response.contact.id != shownId }
            if (mergedFrom != null) {
                // Changing seen restarts this effect, which then fetches the survivor by its own
                // id.
                seen.value = response.contact.id
                HomeRecents.replace(context, store.selfEmail.orEmpty(), mergedFrom)
            }
            item.value = response.contact
            query.value = null
        } catch (error: Exception) {
            // Cancellation is rethrown so that leaving the screen or changing id does not show up
            // as an error note.
            if (error is CancellationException) throw error
            query.value = error.workMessage()
        }
    }
    val contact = item.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
    ) {
        WorkTopBar(
            contact?.let { ContactLines.name(it) ?: resources.getString(R.string.work_unnamed) }
                ?: stringResource(R.string.work_contact),
            stringResource(R.string.work_back),
            onBack
        ) {
            if (contact != null) {
                WorkIconButton(Icons.Outlined.Edit, stringResource(R.string.work_edit), { editing.value = true })
            }
        }
        if (editing.value && contact != null) {
            ContactEditorSheet(
                store,
                contact,
                { editing.value = false }
            ) { updated ->
                item.value = updated
                editing.value = false
                query.value = null
            }
        }
        if (link.value && contact != null) {
            MergeSheet(
                resources.getString(R.string.work_merge_contact),
                resources.getString(R.string.work_search_contacts),
                ContactLines.name(contact).orEmpty(),
                resources.getString(R.string.work_merge_contact_message),
                { link.value = false },
                { text -> store.mergeCandidates(text, contact.id) },
                { otherId -> store.mergeContacts(contact.id, otherId) }
            ) { result ->
                link.value = false
                // Only when this contact was absorbed is its recents entry replaced; a surviving
                // contact keeps its entry.
                if (result.survivorId != contact.id) {
                    HomeRecents.replace(context, store.selfEmail.orEmpty(), contact.id)
                }
                // The reload bump forces a refetch even when seen does not change, for example
                // when this contact survives the merge a second time.
                seen.value = result.survivorId
                reload.value += 1
            }
        }
        if (confirm.value && contact != null) {
            ContactDeleteDialog(
                ContactLines.name(contact).orEmpty(),
                { confirm.value = false }
            ) {
                // The dialog closes before the call, and erasing turns off the delete action so a
                // second tap cannot start another delete.
                confirm.value = false
                erasing.value = true
                scope.launch {
                    try {
                        store.deleteContact(contact.id)
                        // Only a successful delete leaves the screen; a failure keeps it open and
                        // shows the error with a retry action.
                        onBack()
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        query.value = error.workMessage()
                    } finally {
                        erasing.value = false
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The error note sits above any contact already loaded, so a failed reload leaves the
            // last good data visible.
            query.value?.let { message ->
                WorkSection {
                    WorkNote(message)
                    WorkActionRow(resources.getString(R.string.work_retry), { reload.value += 1 })
                }
            }
            if (contact == null) {
                // The skeleton shows only while the first load is pending; after an error, only
                // the note and retry remain.
                if (query.value == null) WorkSection { WorkSkeleton() }
            } else {
                val contextLine = ContactLines.context(contact)
                val organization = ContactLines.organization(contact)
                if (contextLine.isNotEmpty() || organization != null) {
                    WorkSection {
                        if (contextLine.isNotEmpty()) WorkNote(contextLine)
                        organization?.let { org ->
                            if (contextLine.isNotEmpty()) WorkDivider()
                            WorkSidebarRow(Icons.Filled.Business, org.title, "", { onOpenSubject(org) })
                        }
                    }
                }
                ContactDetailsSection(contact)
                WorkSection(header = { Text(stringResource(R.string.work_emails)) }) {
                    if (contact.emails.isEmpty()) WorkNote(stringResource(R.string.work_no_addresses))
                    contact.emails.forEachIndexed { index, email ->
                        if (index > 0) WorkDivider()
                        val description = resources.getString(R.string.work_write_to, email)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) {
                                    // The address is encoded so that characters such as '?' or '&'
                                    // are not read as mailto header fields.
                                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email))))
                                }
                                .clearAndSetSemantics {
                                    contentDescription = description
                                    role = Role.Button
                                }
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(email, Modifier.weight(1f), color = colors.primary, style = StarlingsType.body)
                            // The first address is the primary one when there are several.
                            if (index == 0 && contact.emails.size > 1) {
                                Text(stringResource(R.string.work_primary), color = colors.secondary, style = StarlingsType.body)
                            }
                        }
                    }
                }
                RelatedSection(
                    store.kindNames.project.plural,
                    contact.projects,
                    CrmSubjectKind.PROJECT,
                    resources.getString(R.string.work_on_no_project, SubjectKindNames.mid(store.kindNames.project.singular)),
                    store.pipelines,
                    onOpenSubject
                )
                RelatedSection(
                    store.kindNames.lead.plural,
                    contact.leads,
                    CrmSubjectKind.LEAD,
                    resources.getString(R.string.work_on_no_lead, SubjectKindNames.mid(store.kindNames.lead.singular)),
                    store.pipelines,
                    onOpenSubject
                )
                WorkSection(header = { Text(stringResource(R.string.work_last_activity)) }) {
                    Text(
                        contact.lastDeedAt ?: resources.getString(R.string.work_none),
                        color = colors.secondary,
                        style = StarlingsType.body
                    )
                }
                WorkSection {
                    WorkActionRow(stringResource(R.string.work_merge_ellipsis), { link.value = true })
                    WorkDivider()
                    WorkActionRow(
                        stringResource(if (erasing.value) R.string.work_deleting else R.string.work_delete),
                        { confirm.value = true },
                        !erasing.value,
                        true
                    )
                }
            }
        }
    }
}
