package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow

// The title, description and attachment section of the new-issue sheet.
@Composable
private fun ColumnScope.NewIssueFields(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    resources: Resources,
    title: MutableState<String>,
    body: MutableState<String>,
    submitting: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
    palette: StarlingsPalette,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A title is a single line: pasted newlines become spaces.
        StarlingsField(
            title.value,
            { title.value = it.replace('\n', ' ') },
            resources.getString(R.string.work_title_field),
        )
        StarlingsField(
            body.value,
            { body.value = it },
            resources.getString(R.string.work_description),
            singleLine = false,
            maxLines = 12,
        )
    }
    WorkDivider()
    // Picking is blocked while the issue is being submitted or an image is still attaching, so a
    // second attachment can't start over one in flight.
    val enabled = !submitting.value && !attaching.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button) {
                // The picker contract takes an array of MIME types, so the allowed list is copied
                // into one.
                launcher.launch(IssueImage.allowedTypes.toTypedArray())
            }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the text beside it already names the action.
        Icon(
            Icons.Outlined.AddPhotoAlternate,
            null,
            Modifier.size(20.dp),
            tint = palette.accent,
        )
        Text(
            stringResource(if (attaching.value) R.string.work_attaching else R.string.work_attach_image),
            color = palette.accent,
            style = StarlingsType.body,
        )
    }
}

// The labels, assignees and milestone rows of the new-issue sheet; each is shown only when the
// loaded facets offer any choices.
@Composable
private fun ColumnScope.NewIssueFacetRows(
    resources: Resources,
    facets: MutableState<IssueFacets>,
    labels: MutableState<List<String>>,
    assignees: MutableState<List<String>>,
    showAssigneePicker: MutableState<Boolean>,
    milestone: MutableState<Long?>,
) {
    // Stays true until a row is shown, so a divider goes only between rows and never above the
    // first.
    var first = true

    // Marks that a row has been shown, so the next row is preceded by a divider.
    fun divider() {
        // Only clears the flag; the divider itself is drawn by the next row.
        first = false
    }

    if (facets.value.labels.isNotEmpty()) {
        // An empty selection becomes null so the fallback applies: [] shows the "none" text,
        // ["bug", "ui"] shows "bug, ui".
        LabelsMenuRow(
            facets.value,
            labels.value,
            true,
            labels.value.ifEmpty { null }?.joinToString(", ") ?: resources.getString(R.string.work_none),
            { labels.value = it },
        )
        divider()
    }
    if (facets.value.assignees.isNotEmpty()) {
        if (!first) WorkDivider()
        WorkLabeledRow(
            resources.getString(R.string.work_assignees),
            assignees.value.ifEmpty { null }?.joinToString(", ") ?: resources.getString(R.string.work_nobody),
            { showAssigneePicker.value = true },
        )
        divider()
    }
    // Milestones are the last row, so nothing follows and divider() isn't called.
    if (facets.value.milestones.isNotEmpty()) {
        if (!first) WorkDivider()
        // The milestone's name is found by matching its id in numbered; a null selection or an
        // unmatched id shows the "none" text.
        MilestoneMenuRow(
            facets.value,
            milestone.value,
            true,
            facets.value.numbered.firstOrNull { it.first == milestone.value }?.second
                ?: resources.getString(R.string.work_none),
            resources.getString(R.string.work_no_milestone),
            { milestone.value = it },
        )
    }
}
