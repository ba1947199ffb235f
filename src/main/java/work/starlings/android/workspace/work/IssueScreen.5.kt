package work.starlings.android.workspace.work

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueWire

private fun toggleStatus(
    closed: Boolean,
    issue: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    savingFlag: MutableState<Boolean>,
    store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    // true maps to "closed" and false to "open"; the other fields come from baseUpdate.
    val state = CrmIssueState(if (closed) "closed" else "open")
    writeIssue(scope, savingFlag, store, detailState, titleState, descriptionState,
        baseUpdate(issue, author).copy(state = state))
}

private fun openIssue(context: Context, issue: CrmIssueWire) = openUrl(context, issue.url)

private fun applyLabels(
    current: List<String>,
    pickingFlag: MutableState<Boolean>,
    issue: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    savingFlag: MutableState<Boolean>,
    store: WorkStore,
    detailState: MutableState<CrmIssueDetailWire?>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    chosen: List<String>,
) {
    setPicking(pickingFlag, false)
    // Labels are compared as sets, so a reordered or duplicated pick is not a change and sends no
    // update. The picker is closed first, so it closes even when nothing is written.
    if (chosen.toSet() == current.toSet()) return
    writeIssue(scope, savingFlag, store, detailState, titleState, descriptionState,
        baseUpdate(issue, author).copy(labels = chosen))
}

private fun titleValue(state: MutableState<String>): String = state.value

private fun descriptionValue(state: MutableState<String>): String = state.value

private fun saveEdits(
    savingFlag: MutableState<Boolean>,
    issue: CrmIssueWire,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    detailState: MutableState<CrmIssueDetailWire?>,
    target: CrmIssueWire,
    author: String,
    scope: CoroutineScope,
    storeSavingFlag: MutableState<Boolean>,
    store: WorkStore,
    titleOut: MutableState<String>,
    descriptionOut: MutableState<String>,
) {
    // The sheet's saving flag is cleared before any checks, so it also resets when no write
    // follows.
    setSaving(savingFlag, false)
    val keptTitle = titleValue(titleState)
    val keptBody = descriptionValue(descriptionState)
    val edits = IssueThread.edits(
        keptTitle, keptBody,
        issue.title, detailValue(detailState)?.body ?: "",
    ) ?: return
    val newTitle = edits.first
    val newBody = edits.second
    // Both parts null means neither the title nor the body differs, so nothing is written.
    val empty = newTitle == null && newBody == null
    if (empty) return
    // The edits are diffed against issue but written against target, with storeSavingFlag rather
    // than savingFlag.
    writeIssue(scope, storeSavingFlag, store, detailState, titleOut, descriptionOut,
        baseUpdate(target, author).copy(title = newTitle, body = newBody))
}

/** The editable title and description, with the attribution note below. */
@Composable
private fun ColumnScope.IssueSheetContent(
    palette: StarlingsPalette,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StarlingsField(
            value = titleValue(titleState),
            onValueChange = remember { { text: String -> setTitle(titleState, text) } },
            label = stringResource(R.string.work_title_field),
        )
        StarlingsField(
            value = descriptionValue(descriptionState),
            onValueChange = remember { { text: String -> setDescription(descriptionState, text) } },
            label = stringResource(R.string.work_description),
            singleLine = false,
            maxLines = 20,
        )
        Text(
            stringResource(R.string.work_written_in_your_name),
            color = palette.secondary,
            style = StarlingsType.footnote,
        )
    }
}
