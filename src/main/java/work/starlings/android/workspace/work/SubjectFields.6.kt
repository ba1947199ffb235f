package work.starlings.android.workspace.work

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind

// Event pane: shows the cached event detail at once, refreshes it from the server and lays out
// the error note, the standing note, the about section and the related projects.
@Composable
fun SubjectEventPane(store: WorkStore, subject: SubjectRef, onOpenSubject: (SubjectRef) -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    // The same path serves the cache lookup and the fetch, so the snapshot and the response share
    // one key.
    val detailPath = remember(subject.id) { WorkRoutes.subjectDetail(CrmSubjectKind.EVENT, subject.id, refresh = true) }
    // Keyed on subject.id, so switching subject starts again from that subject's cached snapshot.
    // Otherwise the previous subject's detail would linger.
    var wire by remember(subject.id) {
        mutableStateOf(
            store.client
                .snapshot(detailPath)
                ?.value
                ?.subject,
        )
    }
    var error by remember(subject.id) { mutableStateOf<String?>(null) }
    var loading by remember(subject.id) { mutableStateOf(false) }
    // Deliberately not keyed on subject.id. Bumping its value reruns the effect below.
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(subject.id, reload.value) {
        // The spinner only shows when nothing is cached yet.
        loading = wire == null
        try {
            val result = store.client.call<CrmSubjectDetailResponse>(detailPath)
            wire = result.subject
            error = null
        } catch (failure: Exception) {
            // Rethrowing cancellation lets a subject change or leaving the screen stop this call
            // quietly instead of showing it as an error.
            if (failure is CancellationException) throw failure
            // A failed refresh keeps any cached detail on screen and only adds the error note.
            error = workMessage(failure)
        } finally {
            loading = false
        }
    }

    val openUrl: (String) -> Unit = remember(context) {
        { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    }

    // Copied to a local so the null check below smart-casts; a delegated var cannot.
    val event = wire
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        error?.let { message -> WorkSection { noteSection(message, resources, reload, this) } }
        WorkSection { WorkNote(eventStanding(resources, event)) }
        if (event == null) {
            if (loading) WorkSection { WorkLoading(Modifier.fillMaxWidth()) }
        } else {
            // Trimmed so whitespace-only fields count as empty.
            val host = event.host.orEmpty().trim()
            val partner = event.partner.orEmpty().trim()
            val url = event.url.orEmpty().trim()
            val imageUrl = event.imageUrl.orEmpty().trim()
            val description = event.description.orEmpty().trim()
            // Only an explicit false counts; a null published adds nothing here.
            if (imageUrl.isNotEmpty() || host.isNotEmpty() || partner.isNotEmpty() ||
                url.isNotEmpty() || description.isNotEmpty() || event.published == false
            ) {
                WorkSection(
                    header = { WorkHeaderTitle(resources.getString(R.string.work_about)) },
                ) {
                    detailsSection(imageUrl, store, resources, subject, host, partner, event, url, openUrl, description, colors, this)
                }
            }
            val projects = event.related?.projects.orEmpty()
            if (projects.isNotEmpty()) {
                WorkSection(header = { WorkHeaderTitle(store.kindNames.project.plural) }) {
                    projects.forEachIndexed { index, row ->
                        if (index > 0) WorkDivider()
                        ProjectRow(
                            resources,
                            row,
                            SubjectPipelines.label(store.pipelines, CrmSubjectKind.PROJECT, null, row.status),
                            onOpenSubject,
                        )
                    }
                }
            }
        }
    }
}

private fun eventStanding(resources: Resources, wire: CrmSubjectDetailWire?): String =
    if (wire == null) {
        resources.getString(R.string.work_event_detail_loading)
    } else if (wire.published == false) {
        resources.getString(R.string.work_event_published_false)
    } else {
        resources.getString(R.string.work_event_detail_loaded)
    }

@Composable
private fun ProjectRow(
    resources: Resources,
    row: CrmRelatedRow,
    label: String,
    onOpenSubject: (SubjectRef) -> Unit,
) {
    // Rows without a subject render nothing.
    val subject = row.subject ?: return
    WorkRowCard(
        onClick = { onOpenSubject(workSubjectRef(CrmSubjectKind.PROJECT, subject)) },
        title = subject.name?.trim()?.takeIf(String::isNotEmpty) ?: resources.getString(R.string.work_unnamed_project),
        badge = label,
        contentDescriptionWhenClickable = subject.name?.trim()?.takeIf(String::isNotEmpty) ?: label,
    )
}
