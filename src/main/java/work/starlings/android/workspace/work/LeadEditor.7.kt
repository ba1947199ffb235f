package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline

private fun searchText(state: MutableState<String>): String = state.value

private fun relationsOf(state: MutableState<List<Relation>>): List<Relation> = state.value

private fun selectedText(state: MutableState<String>): String = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickedText(state: MutableState<String>): String = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun draftText(state: MutableState<String?>): String? = state.value

fun chooseRelation(
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    query: MutableState<String>,
    relations: MutableState<List<Relation>>,
    selection: MutableState<String?>,
    relation: Relation
) {
    // In multi mode the relation is appended to current. Otherwise it replaces the whole list. The
    // search state is reset afterwards in both cases.
    onChange(if (multi) current + relation else listOf(relation))
    resetQuery(query, "")
    resetRelations(relations, emptyList())
    resetSelection(selection, null)
}

private fun removeRelation(onChange: (List<Relation>) -> Unit, current: List<Relation>, relation: Relation) {
    // Matches on id, so every entry sharing that id is dropped.
    onChange(current.filter { it.id != relation.id })
}

private fun pickRelation(
    relation: Relation,
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    query: MutableState<String>,
    relations: MutableState<List<Relation>>,
    selection: MutableState<String?>
) {
    chooseRelation(onChange, multi, current, query, relations, selection, relation)
}

private fun startRelationJob(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selection: MutableState<String?>,
    create: suspend (String) -> Relation?,
    text: String,
    onChange: (List<Relation>) -> Unit,
    multi: Boolean,
    current: List<Relation>,
    relations: MutableState<List<Relation>>,
    query: MutableState<String>
) {
    // Busy is raised and the selection cleared before the job starts. `current` is captured here,
    // so a created relation is applied to the list as it stood at launch.
    setExpanded(busy, true)
    resetSelection(selection, null)
    scope.launch {
        val relation = create(text)
        // A null result changes nothing but the busy flag, leaving the query and suggestions in
        // place.
        if (relation != null) {
            chooseRelation(onChange, multi, current, query, relations, selection, relation)
        }
        // Reached after create returns, whether or not a relation came back.
        setExpanded(busy, false)
    }
}

/**
 * A required field gets a trailing marker, so a label reading "Name" becomes "Name *".
 */
private fun caption(resources: Resources, label: Int, required: Boolean): String =
    resources.getString(label) + (if (required) " *" else "")

@Composable
fun StagePickers(
    pipelines: List<Pipeline>,
    kind: CrmSubjectKind,
    pipelineId: String?,
    status: String,
    onPick: (String?, String) -> Unit,
) {
    val resources = LocalContext.current.resources
    val group = SubjectPipelines.of(pipelines, kind)
    val pipeline = SubjectPipelines.pipelineOf(pipelines, kind, pipelineId)
    // The pipeline control is shown only when there is more than one pipeline to pick.
    if (group.size > 1 && pipeline != null) {
        MenuPicker(
            label = resources.getString(R.string.home_pipeline),
            choices = group.map { it.id to it.label },
            selection = pipeline.id,
            // Moves only to a pipeline of this group other than the current one.
            onChange = remember(group, pipeline, onPick, pipelines, kind, pipelineId, status) {
                { target ->
                    val breakdownTarget = group.firstOrNull { it.id == target }
                    if (breakdownTarget != null && target != pipeline.id) {
                        // stageAfterMove gets the pipeline being left and the current status along
                        // with the target. Its result becomes the stage sent with the move.
                        onPick(
                            target,
                            SubjectPipelines.stageAfterMove(
                                pipelines,
                                kind,
                                pipelineId,
                                status,
                                breakdownTarget,
                            ),
                        )
                    }
                }
            },
        )
        WorkDivider()
    }
    // A stage change keeps the current pipelineId. The choices come from the resolved pipeline and
    // the current status.
    MenuPicker(
        label = resources.getString(R.string.work_status),
        choices = SubjectPipelines.stageChoices(pipeline, status),
        selection = status,
        onChange = remember(pipelineId, onPick) { { stage -> onPick(pipelineId, stage) } },
    )
}
