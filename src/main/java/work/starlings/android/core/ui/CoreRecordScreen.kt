/*
 * Loads one record and keeps a copy of its values for editing; a Save button shows only while that
 * copy differs from the loaded record. Save sends just the changed keys and replaces both the
 * record and the copy with the server's answer. Raising the reloads counter reruns the load, both
 * for retry and from the signals action. Alongside the fields the screen shows sections for
 * licences and contacts, related sections that each fetch their own data, and a delete that asks
 * for confirmation; save and delete errors share one dialog.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreRelatedData
import work.starlings.android.core.CoreRelatedSection
import work.starlings.android.core.CoreSignals
import work.starlings.android.core.coreDisplayName
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.ui.toast

/**
 * One record: its fields (editable where the contract allows, saved with Save), its related
 * sections, the contact's signals status, the licence overview, the reply link, the footer and delete.
 */
@Composable
fun CoreRecordScreen(core: CoreAccess, entity: String, id: String, title: String?, navigation: CoreNavigation) {
    val colors = Starlings.colors
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Null when Core does not list the entity. The record still loads, and the body then shows an
    // error in place of the fields.
    val contract = core.contract(entity)
    // Keyed by entity and id, so opening another record drops the old record, values and failure.
    // The flags below are not keyed.
    val record = remember(entity, id) { mutableStateOf<JsonObject?>(null) }
    val failed = remember(entity, id) { mutableStateOf<String?>(null) }
    val values = remember(entity, id) { mutableStateOf<Map<String, JsonElement>>(emptyMap()) }
    val saving = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    // Only a counter: raising it changes the effect key, which reloads the record.
    val reloads = remember { mutableStateOf(0) }
    val options = rememberEditOptions(core, contract, record.value, false)
    LaunchedEffect(entity, id, reloads.value) {
        try {
            // The record and the values get the same object, so nothing counts as edited right
            // after a load.
            core.record(entity, id).let { record.value = it; values.value = it }
            failed.value = null
        } catch (caught: CancellationException) {
            throw caught
        } catch (failure: Exception) {
            failed.value = failure.message.orEmpty()
        }
    }
    val loaded = record.value
    // Until the record loads, the title passed in serves as the heading.
    val heading = loaded?.let { coreDisplayName(it, contract?.primaryField ?: "name", contract?.singularLabel.orEmpty()) } ?: title.orEmpty()
    // Map equality between the edited values and the loaded object; any change, including a new
    // key, shows Save.
    val edited = loaded != null && values.value != loaded

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(heading, stringResource(R.string.back), navigation.back) {
            if (contract != null && loaded != null && edited) {
                FilledButton(
                    stringResource(if (saving.value) R.string.core_saving else R.string.core_save),
                    onClick = {
                        saving.value = true
                        scope.launch {
                            try {
                                // Sends the keys whose value differs from the loaded record.
                                // Example: loaded {name: A, city: B} and values {name: C, city: B}
                                // send only {name: C}.
                                val changes = values.value.filter { (key, value) -> loaded[key] != value }
                                // Setting both to the saved object makes edited false again, which
                                // hides Save.
                                core.save(entity, id, changes).let { record.value = it; values.value = it }
                                toast(resources.getString(R.string.core_updated))
                            } catch (caught: CancellationException) {
                                throw caught
                            } catch (failure: Exception) {
                                saveError.value = failure.message ?: failure.toString()
                            } finally {
                                // Cleared on every outcome, so the button enables again.
                                saving.value = false
                            }
                        }
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    enabled = !saving.value,
                    compact = true,
                )
            }
        }
        // With no record yet, a recorded failure shows retry, otherwise placeholder rows appear. A
        // retry keeps the old message on screen until a load succeeds.
        if (loaded == null) {
            if (failed.value != null) {
                WorkSection(header = CoreRecordSlots.loadFailedHeader) {
                    WorkErrorNotice(failed.value.orEmpty(), stringResource(R.string.core_retry), { reloads.value += 1 })
                }
            } else {
                Column(content = CoreRecordSlots.loadingRows)
            }
            // Returning here stops the scroll body from composing without a record.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // A record that loaded without a contract shows Core's error message, or the
            // not-listed text.
            if (contract == null) {
                WorkSection { WorkErrorNotice(core.errorMessage ?: stringResource(R.string.core_not_listed)) }
                return@Column
            }
            if (entity == "licenses") CoreLicenseOverview(loaded)
            if (entity == "contacts") {
                val status = CoreSignals.status(loaded)
                WorkSection(header = CoreRecordSlots.signalsHeader) {
                    WorkLabeledRow(stringResource(R.string.core_signals_status), CoreSignals.statusLabel(status))
                    // The action row appears only when the status has a next step. busy is set
                    // before moveSignals is launched, and moveSignals receives it together with a
                    // reload callback.
                    CoreSignals.nextStatus(status)?.let { next ->
                        WorkDivider()
                        WorkActionRow(stringResource(R.string.core_signals_mark) + " " + CoreSignals.statusLabel(next), onClick = {
                            busy.value = true
                            scope.launch { moveSignals(core, loaded, next, resources, { reloads.value += 1 }, busy) }
                        }, enabled = !busy.value)
                    }
                }
            }
            // Fields are editable only when the contract permits updates, and each edit transform
            // runs on the latest values.
            CoreFieldGroups(
                contract = contract,
                record = loaded,
                values = values.value,
                editable = contract.canUpdate,
                options = options,
                onEdit = { transform -> values.value = transform(values.value) },
                onRelated = { navigation.openRelated(it.entity, it.id, it.title) },
            )
            for (section in contract.related.orEmpty()) CoreRelated(core, entity, id, section, navigation)
            // Receives the edited values, not the saved ones.
            CoreReplyToCustomer(values.value, loaded)
            CoreRecordFooter(contract, loaded)
            // Delete first sets the asking flag, which opens a confirmation dialog.
            if (contract.canDelete) {
                WorkSection {
                    WorkActionRow(stringResource(R.string.core_delete_entity, contract.singularLabel), onClick = { asking.value = true }, destructive = true)
                }
            }
        }
    }
    // Confirming closes the dialog, sets saving, and launches deleteRecord with the shared
    // saveError and saving holders.
    if (asking.value && contract != null) {
        AlertDialog(
            onDismissRequest = { asking.value = false },
            confirmButton = {
                TextButton(onClick = {
                    asking.value = false
                    saving.value = true
                    scope.launch { deleteRecord(core, contract, id, resources, navigation, saveError, saving) }
                }) { Text(stringResource(R.string.core_delete), color = colors.primary) }
            },
            dismissButton = { TextButton(onClick = { asking.value = false }) { Text(stringResource(R.string.core_cancel), color = colors.primary) } },
            title = { Text(stringResource(R.string.core_delete_ask), color = colors.primary) },
            containerColor = colors.elevated,
        )
    }
    // Save and delete failures share this dialog; dismissing it clears the message.
    saveError.value?.let { CoreSaveError(it) { saveError.value = null } }
}

/** One related section: its linked records, each opening in turn, and "+" to create one linked back here. */
@Composable
private fun CoreRelated(core: CoreAccess, entity: String, id: String, section: CoreRelatedSection, navigation: CoreNavigation) {
    val data = remember(entity, id, section.id) { mutableStateOf<CoreRelatedData?>(null) }
    // Any failure leaves null, which hides the section the same way an unfinished load does.
    LaunchedEffect(entity, id, section.id) { data.value = runCatching { core.related(entity, id, section.id) }.getOrNull() }
    // No section is drawn until items arrive. An empty list still draws the section with its empty
    // message.
    val items = data.value?.items ?: return
    val create = section.create
    WorkSection(header = {
        androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { work.starlings.android.ui.WorkHeaderTitle(section.label) }
        if (create?.prefillField != null && core.contract(section.entity)?.canCreate == true) {
            WorkIconButton(Icons.Filled.Add, create.label, {
                // Defaults come first, so the link back to this record overrides a default with
                // the same key.
                val prefill = data.value?.createDefaults.orEmpty().mapValues { JsonPrimitive(it.value) } + (create.prefillField to JsonPrimitive(id))
                navigation.push(CoreDoor.New(section.entity, CoreFields.prefillText(prefill)))
            })
        }
    }) {
        if (items.isEmpty()) WorkLabeledRow(section.emptyMessage, "")
        items.forEachIndexed { index, item ->
            if (index > 0) WorkDivider()
            // Each linked row opens its record by entity, id and name.
            WorkLabeledRow(item.name, item.subtitle.orEmpty(), { navigation.openRelated(section.entity, item.id, item.name) })
        }
    }
}
