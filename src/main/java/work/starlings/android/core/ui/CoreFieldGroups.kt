/*
 * Lays out a record's fields by contract group, leaving out hidden fields and empty groups, and
 * gives each field either a read-only row or an editor chosen by its kind. Editors never write the
 * record. Each one sends onEdit a function that adds its field to the current values, and the
 * caller applies that function.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFieldContract
import work.starlings.android.core.CoreRules
import work.starlings.android.core.CoreTarget
import work.starlings.android.core.coreString
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection

/**
 * The record's fields in their contract groups, one section each. Editable fields get their
 * control and report edits as a transform of the values; read-only fields show their display
 * value, and a linked record opens through onRelated.
 */
@Composable
internal fun CoreFieldGroups(
    contract: CoreEntityContract,
    record: JsonObject,
    values: Map<String, JsonElement>,
    editable: Boolean,
    options: CoreEditOptions,
    onEdit: ((Map<String, JsonElement>) -> Map<String, JsonElement>) -> Unit,
    onRelated: (CoreTarget) -> Unit,
) {
    for (group in CoreRules.fieldGroups(contract)) {
        // Visibility is decided per field from the record, the edited values and the editing mode.
        val fields = group.fields.filter { CoreRules.isFieldVisible(it, contract, record, values, editable) }
        // Empty groups are skipped, so no section shows a header with nothing under it.
        if (fields.isEmpty()) continue
        WorkSection(group.label) {
            fields.forEachIndexed { index, field ->
                if (index > 0) WorkDivider()
                CoreField(contract, field, record, values, editable, options, onEdit, onRelated)
            }
        }
    }
}

@Composable
private fun CoreField(
    contract: CoreEntityContract,
    field: CoreFieldContract,
    record: JsonObject,
    values: Map<String, JsonElement>,
    editable: Boolean,
    options: CoreEditOptions,
    onEdit: ((Map<String, JsonElement>) -> Map<String, JsonElement>) -> Unit,
    onRelated: (CoreTarget) -> Unit,
) {
    // Sent as a transform rather than as a new map, so the edit applies to whatever values the
    // caller holds at that moment, not to this composition's snapshot.
    val set: (JsonElement) -> Unit = { value -> onEdit { it + (field.name to value) } }
    val element = values[field.name]
    // Read-only fields show the saved record, not values, so unsaved edits do not appear in them.
    if (!CoreRules.isEditable(field, contract, editable)) {
        val entity = field.relationEntity
        val id = coreString(record[field.name])
        val shown = CoreRules.displayValue(field, record).orEmpty()
        // The row is tappable only for a relation field that has a target entity and a non-empty
        // stored id; other read-only rows get no click.
        WorkLabeledRow(field.label, shown, if (field.kind == "relation" && entity != null && !id.isNullOrEmpty()) {
            { onRelated(CoreTarget(entity, id, shown)) }
        } else null)
        return
    }
    // A toggle stores a boolean built from the picked "true" or "false" string. Unlisted kinds
    // fall to a text field converted by CoreRules.text, which starts three lines tall for textarea
    // and markdown.
    when (field.kind) {
        "date", "datetime" -> CoreDateTimeField(field, element, set)
        "stringList" -> CoreStringListField(field, element, set)
        "image" -> CoreImageField(field, element, set)
        "svg" -> CoreSvgField(field, element, set)
        "select", "relation", "country", "industry" -> {
            // Members take priority over a relation entity, which takes priority over the field's
            // own options. Each choice pairs an id or value with its label.
            val choices = when {
                field.optionsSource == "members" -> options.members.map { it.id to it.displayLabel }
                field.relationEntity != null -> options.relations[field.relationEntity].orEmpty().map {
                    coreString(it["id"]).orEmpty() to work.starlings.android.core.coreDisplayName(it, "name")
                }
                else -> field.options.orEmpty().map { it.value to it.label }
            }
            // A pick stores the chosen id or value as a JSON string primitive.
            CoreMenuRow(field.label, choices, coreString(element).orEmpty()) { set(JsonPrimitive(it)) }
        }
        "toggle" -> CoreMenuRow(
            field.label,
            listOf("true" to androidx.compose.ui.res.stringResource(work.starlings.android.R.string.core_yes), "false" to androidx.compose.ui.res.stringResource(work.starlings.android.R.string.core_no)),
            coreString(element).orEmpty(),
        ) { set(JsonPrimitive(it == "true")) }
        else -> StarlingsField(
            value = coreString(element).orEmpty(),
            onValueChange = { set(CoreRules.text(field, it)) },
            placeholder = field.placeholder ?: field.label,
            label = field.label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            minLines = if (field.kind == "textarea" || field.kind == "markdown") 3 else 1,
        )
    }
}
