package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.KindNames
import work.starlings.contracts.Pipeline

// Header card for a subject: title, subtitle, pipeline label and open-task count.
@Composable
private fun OverviewHeader(
    resources: Resources,
    ref: SubjectRef,
    wire: CrmSubjectDetailWire?,
    openTasks: Int,
    pipelines: List<Pipeline>,
    names: KindNames,
) {
    val colors = Starlings.colors
    // When no configured singular name exists, events get the event label and every other kind
    // falls back to the organization label.
    val kindLabel = SubjectKindNames.singular(names, ref.kind)
        ?: resources.getString(
            if (ref.kind == CrmSubjectKind.EVENT) R.string.work_kind_event
            else R.string.work_field_organization,
        )
    WorkSection(
        modifier = Modifier.padding(top = 8.dp),
        header = { WorkHeaderTitle(kindLabel) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = wire?.title ?: ref.title,
                style = StarlingsType.headline,
                color = colors.primary,
            )
            // Null or empty parts are dropped before joining, so "Q3 renewal" with no organization
            // shows alone, without a trailing separator.
            val subtitle = listOfNotNull(wire?.subtitle, wire?.organizationName)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = StarlingsType.subheadline,
                    color = colors.secondary,
                )
            }
            // No pipeline line appears until the detail wire has loaded, and an empty label counts
            // as none.
            val pipelineLabel = wire?.let {
                SubjectPipelines.label(pipelines, ref.kind, it.pipelineId, it.status)
            }?.takeIf { it.isNotEmpty() }
            if (pipelineLabel != null) {
                Text(
                    text = pipelineLabel,
                    style = StarlingsType.caption,
                    color = colors.secondary,
                )
            }
            // Zero or negative counts hide the line.
            if (openTasks > 0) {
                // The count is passed twice: once to pick the plural form, once as the format
                // argument that fills the number.
                Text(
                    text = resources.getQuantityString(
                        R.plurals.work_open_tasks_n,
                        openTasks,
                        openTasks,
                    ),
                    style = StarlingsType.caption,
                    color = colors.secondary,
                )
            }
        }
    }
}
