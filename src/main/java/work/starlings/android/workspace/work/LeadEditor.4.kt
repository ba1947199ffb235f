/*
 * Shows a full-height sheet that creates a lead or edits an existing one. Local Compose state is
 * seeded from the lead being edited, or from the editor's initial values, and holds the name,
 * status, linked stage, relations and properties until the primary action sends them to the store.
 * Creating passes createLead's result to onDone. Saving an edit shows a message and then closes.
 * Property fields are rebuilt whenever the type or the selected relations change.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkSection

@Composable
private fun SubjectEditorSheet(
    store: WorkStore,
    editor: SubjectEditor,
    onClose: () -> Unit,
    onDone: (Long) -> Unit,
) {
    val resources = LocalContext.current.resources
    val coroutineScope = rememberCoroutineScope()
    val source = editor as? SubjectEditor.Edit
    val lead = source?.lead
    var name by remember(editor) { mutableStateOf(lead?.name ?: editor.initialName) }
    var status by remember(editor) { mutableStateOf(lead?.status ?: editor.initialStatus) }
    var linkedStage by remember(editor) { mutableStateOf(lead?.linkedStage.orEmpty()) }
    // Relations and properties are keyed on the lead id, not on the editor, so a new editor object
    // for the same lead keeps them, while switching to another lead or to none resets them.
    var relations by remember(lead?.id) {
        mutableStateOf(lead?.relations ?: emptyList())
    }
    // The snapshot-state map lets entries written into it trigger recomposition, and this same
    // instance is later handed to createLead or updateLead.
    val properties = remember(lead?.id) { lead?.properties.orEmpty().toMutableStateMap() }

    FullHeightSheet(
        title = stringResource(if (lead == null) R.string.work_create_entry else R.string.work_edit),
        actionsStart = { SheetAction(stringResource(R.string.action_close), onClose, primary = false) },
        actions = {
            val created = stringResource(R.string.work_lead_created)
            val updated = stringResource(R.string.work_lead_updated)
            SheetAction(
                stringResource(if (lead == null) R.string.work_create else R.string.action_save),
                enabled = { name.trim().isNotEmpty() },
            ) {
                coroutineScope.launch {
                    // The name is trimmed before saving, and the enabled check trims too, so a
                    // whitespace-only name cannot be submitted.
                    val typedName = name.trim()
                    if (lead == null) {
                        // Only the create path calls onDone, passing it createLead's result, and
                        // it never calls onClose itself.
                        onDone(store.work.createLead(editor.type, typedName, status, relations, linkedStage, properties))
                        showMessage(created)
                    } else {
                        store.work.updateLead(
                            lead.id,
                            typedName,
                            status,
                            linkedStage,
                            relations,
                            properties,
                        )
                        showMessage(updated)
                        // The sheet closes only after updateLead has returned inside the
                        // coroutine, and the message is shown before it closes.
                        onClose()
                    }
                }
            }
        },
    ) {
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The name stays on a single line.
                StarlingsField(
                    value = name,
                    onValueChange = { name = it.replace('\n', ' ') },
                    label = caption(resources, R.string.work_field_name, true),
                )
            }
            WorkDivider()
            StagePickers(
                store.work.directory.pipelines,
                editor.type?.id.orEmpty(),
                linkedStage,
                status,
            ) { stage, nextStatus ->
                linkedStage = stage
                // Stage and status come from one callback, so they always change together.
                status = nextStatus
            }
        }
        WorkDivider()
        WorkSection {
            RelationPicker(
                searchPlaceholder = resources.getString(R.string.work_search_organizations),
                noResultsText = resources.getString(R.string.work_no_organizations_match),
                selected = relations,
                onChange = { relations = it },
                search = store::searchOrganizations,
                create = store::createOrganization,
            )
        }
        // Property fields and their divider appear only when the editor carries a type.
        if (editor.type != null) {
            WorkDivider()
            val directory = store.work.directory
            val canEdit = store.hasRole(WorkRole.STRUCTURE_MANAGERS)
            // Relation identities are joined with "|", so two relations with identities a and b
            // give the key "a|b". Any change to the selection changes the key and discards the
            // state PropertyFields remembered.
            val serializedRelations = relations.map(Relation::identity).joinToString("|")
            androidx.compose.runtime.key(editor.type.id, serializedRelations) {
                PropertyFields(editor.type, properties, directory, canEdit)
            }
        }
        // The status row sits outside both sections, at the bottom of the sheet.
        StatusRow(status)
    }
}
