package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmSubjectDetailWire

private fun LazyListScope.subjectOverviewItems(
    state: SubjectOverviewState,
    sections: List<OverviewSection>,
    resources: Resources?,
    ref: SubjectRef,
    subject: CrmSubjectDetailWire,
    variant: Int,
    store: WorkStore,
    foldedSectionKeys: MutableState<List<String>>,
) {
    item("metadata") {
        // This throws if resources is null.
        OverviewHeader(resources!!, ref, subject, variant, store.pipelines, store.kindNames)
    }
    // The row exists only while a write error message is set.
    state.writeError?.let { message ->
        item("write-error") {
            WorkSection {
                WorkErrorNotice(message)
            }
        }
    }
    sections.forEach { section ->
        item(section.key) {
            // Section keys double as lazy-list item keys, so they must be unique within the list.
            val folded = foldedSectionKeys.value.contains(section.key)
            OverviewGroupSection(
                section = section,
                folded = folded,
                onToggle = {
                    foldedSectionKeys.value =
                        if (folded) {
                            // Adding happens only when the key is absent, so the list never holds
                            // duplicates and removal clears it fully.
                            foldedSectionKeys.value - section.key
                        } else {
                            foldedSectionKeys.value + section.key
                        }
                },
            )
        }
    }
    item("end") {
        Spacer(Modifier.height(24.dp))
    }
}

// Clears the pending confirmation and runs the task change through the store.
private fun confirmTaskChange(
    store: WorkStore,
    pendingChange: MutableState<Pair<String, String>?>,
    taskId: String,
    tasks: SubjectTasksState,
) {
    // The confirmation is dismissed before the change starts.
    pendingChange.value = null
    store.act {
        tasks.apply(taskId)
    }
}

private fun submitNewTask(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    state: SubjectOverviewState,
    title: String,
    dueDate: LocalDate?,
    description: String?,
) {
    // The dialog closes before the create runs, so a failed create does not reopen it.
    dialogOpen.value = false
    scope.launch {
        state.createTask(title, dueDate, description)
    }
}

private fun submitNewNote(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    state: SubjectOverviewState,
    body: String,
    contextId: String?,
) {
    // The dialog closes before the note is added, so a failure leaves it closed.
    dialogOpen.value = false
    scope.launch {
        state.addNote(body, contextId)
    }
}

@Composable
private fun OverviewGroupSection(
    section: OverviewSection,
    folded: Boolean,
    onToggle: () -> Unit,
) {
    val palette = Starlings.colors
    WorkSection(
        header = {
            WorkFoldTitle(
                section.title,
                folded,
                stringResource(R.string.work_folded),
                stringResource(R.string.work_open),
                onToggle,
            )
            if (section.count > 0) {
                Text(
                    " ${section.count}",
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
            Spacer(Modifier.weight(1f))
            section.onAdd?.let { action ->
                WorkIconButton(
                    Icons.Filled.Add,
                    section.addLabel.orEmpty(),
                    action,
                    palette.secondary,
                )
            }
        },
    ) {
        // A folded section shows only its header.
        if (!folded) {
        // An error replaces placeholders and rows entirely. The retry label is passed only when
        // the section has a retry action, so the notice never gets a label without a handler.
        section.error?.let { message ->
            WorkErrorNotice(
                message,
                section.retry?.let { stringResource(R.string.work_retry) },
                section.retry,
            )
        } ?: if (section.loading && section.rows.isEmpty()) {
            WorkPlaceholderRows()
        } else {
            section.rows.forEachIndexed { index, row ->
                if (index > 0) WorkDivider()
                row()
            }
            // The link needs both a showAll action and more than five counted items.
            if (section.showAll != null && section.count > 5) {
                WorkDivider()
                Text(
                    stringResource(R.string.work_show_all),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button, onClick = section.showAll)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                    color = palette.accent,
                    style = StarlingsType.footnote.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        }
    }
}
