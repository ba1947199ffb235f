package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline

// Checklist toggles for the pipeline stage matching the given status; shows nothing
// when no stage matches or the stage has no checklist.
@Composable
fun StageChecklistSection(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    pipelineId: String?,
    status: String,
    characteristics: Map<String, Boolean>?,
    onChange: (Map<String, Boolean>) -> Unit,
) {
    val context = LocalContext.current
    val stage = SubjectPipelines.stageOf(pipelines, kind, pipelineId, status) ?: return
    val items = stage.rules.checklist
    // An empty checklist renders no section at all, so a "0 of 0" header never appears.
    if (items.isEmpty()) return
    // The description shows checked items against the total, for example 2 of 5.
    WorkSection(
        title = { WorkHeaderTitle(stage.label) },
        description = context.resources.getString(
            R.string.work_n_checked,
            StageChecklist.count(items, characteristics),
            items.size,
        ),
    ) {
        // Dividers go only between toggles, never above the first.
        items.forEachIndexed { index, item ->
            if (index > 0) WorkDivider()
            // Every toggle reports a whole map built from all checklist items and the current
            // characteristics, so the caller receives the full checklist state rather than just
            // the changed key.
            StarlingsToggle(
                label = item.label,
                checked = StageChecklist.isSet(item.key, characteristics),
                onCheckedChange = { set -> onChange(StageChecklist.merged(items, characteristics, item.key, set)) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }
}

/** Translated title for a touch source key. */
fun touchSourceTitle(r: android.content.res.Resources, key: String): String = when (key) {
    "support_case" -> r.getString(R.string.work_touch_support)
    "readiness_assessment" -> r.getString(R.string.work_touch_readiness)
    "pricing_request" -> r.getString(R.string.work_touch_pricing)
    else -> r.getString(R.string.work_touch_contact)
}
