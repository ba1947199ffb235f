package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.toast
import work.starlings.contracts.CrmSubjectDetailWire

/**
 * Edits a subject's fields and stage, saving through the route that fits its kind.
 */
@Composable
fun SubjectFieldsPane(
    subject: SubjectRef,
    scope: String,
    onSaved: (CrmSubjectDetailWire) -> Unit,
    modifier: Modifier = Modifier,
) {
    val store = LocalWorkStore.current
    // Resources are captured here because stringResource can only be called during composition,
    // not inside the coroutine.
    val resources = LocalContext.current.resources
    val coroutine = rememberCoroutineScope()

    var detail by remember { mutableStateOf<CrmSubjectDetailWire?>(null) }

    // The last saved fields, and the fields being edited on top of them.
    var saved by remember { mutableStateOf(SubjectFieldsDraft()) }
    var draft by remember { mutableStateOf(SubjectFieldsDraft()) }

    var loadError by remember { mutableStateOf<String?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    val errorText = stringResource(R.string.subject_error)

    // Bumped by the retry action to load the subject again.
    var reloadEpoch by remember { mutableStateOf(0) }

    val edit: (SubjectFieldsDraft) -> Unit = { draft = it }

    // A fresh wire resets both the saved fields and the edits.
    fun apply(wire: CrmSubjectDetailWire) {
        detail = wire
        saved = SubjectFieldsDraft.of(wire)
        draft = saved
    }

    fun commit() {
        val update = draft.update(saved, scope)
        if (update == null) {
            // Nothing changed: drop the edits.
            draft = saved
            return
        }
        // This disables the save button until the call ends, so only one save runs at a time.
        saving = true
        saveError = null
        coroutine.launch {
            try {
                val updated = when (update) {
                    is SubjectFieldsDraft.Update.Project ->
                        store.client.call(SubjectRoutes.updateProject(subject.id, update.update)).subject
                    is SubjectFieldsDraft.Update.Lead ->
                        store.client.call(SubjectRoutes.updateLead(subject.id, update.update)).subject
                }
                // The server's answer replaces the draft, so edits made while the save was running
                // are dropped.
                apply(updated)
                toast(resources.getString(R.string.sharesheet_saved))
                onSaved(updated)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen ends the save instead of
                // showing it as an error.
                if (e is CancellationException) throw e
                saveError = workMessage(e)
            } finally {
                // Runs on success, failure and cancellation, so the button never stays disabled.
                saving = false
            }
        }
    }

    // Keyed on subject and reloadEpoch: a change to either cancels any load in flight and starts a
    // new one.
    LaunchedEffect(subject, reloadEpoch) {
        // Clears the old error before loading; the last loaded detail stays shown meanwhile.
        loadError = null
        try {
            apply(store.client.call(SubjectRoutes.get(subject.id)).subject)
        } catch (e: Exception) {
            // Rethrown so that a cancelled load, such as after a subject change or retry, never
            // sets loadError.
            if (e is CancellationException) throw e
            loadError = workMessage(e)
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        loadError?.let { message ->
            WorkSection(title = errorText) {
                // Incrementing reloadEpoch restarts the load effect above.
                WorkErrorNotice(message, resources.getString(R.string.work_retry), { reloadEpoch++ })
            }
        }

        detail?.let { current ->
            val pipelines = current.pipelines
            WorkSection(title = current.label) {
                StagePickers(pipelines, scope, draft.pipelineId, draft.status) { pipelineId, status ->
                    edit(draft.copy(status = status, pipelineId = pipelineId))
                }
                StageChecklistSection(pipelines, scope, draft.pipelineId, draft.status, draft.characteristics) {
                    edit(draft.copy(characteristics = it))
                }
            }

            saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Button(onClick = ::commit, enabled = !saving) {
                Text(resources.getString(R.string.work_save))
            }
        }
    }
}
