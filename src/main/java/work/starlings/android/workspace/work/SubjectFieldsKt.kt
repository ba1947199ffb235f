package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmRelatedRow
import work.starlings.contracts.CrmSubjectKind

// A project row that opens its subject when tapped.

@Composable
private fun ProjectRow(
    resources: Resources,
    row: CrmRelatedRow,
    status: String,
    onOpenSubject: (SubjectRef) -> Unit,
) {
    val c = Starlings.colors
    // A null or empty title falls back to the localized untitled string, so the row never renders
    // blank.
    val title = row.title?.takeIf(String::isNotEmpty)
        ?: resources.getString(R.string.work_untitled)
    // The whole row opens the project subject.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) {
                // The fallback title, not the raw row title, goes into the reference, so the
                // opened subject carries the same label the row shows.
                onOpenSubject(SubjectRef(CrmSubjectKind.PROJECT, row.id, title, null))
            }
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = title,
            style = StarlingsType.body.copy(fontWeight = FontWeight.Medium),
            color = c.primary,
        )
        // An empty status drops the caption entirely, which also avoids the 2dp gap spacedBy would
        // add before a blank Text.
        if (status.isNotEmpty()) {
            Text(
                text = status,
                style = StarlingsType.caption,
                color = c.secondary,
            )
        }
    }
}
