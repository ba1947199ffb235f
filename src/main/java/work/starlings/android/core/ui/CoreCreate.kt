/*
 * Builds the new-record form for one entity from its contract, seeding the values from the door's
 * prefill, and saves the result through CoreAccess. Field edits pass through edit, which keeps the
 * values map in Compose state and may fill in the preferred language from the country. Save hands
 * off to save, which launches a coroutine that creates the record once, optionally links it into
 * another record, and reports failure through saveError. The saving, saveError and createdRecord
 * states are shared between the screen and save, so a retry after a failure reuses the record
 * already created.
 */
package work.starlings.android.core.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreRules
import work.starlings.android.core.coreString
import work.starlings.android.core.coreId
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.toast
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar

/**
 * Map keys that edit compares before and after each change; they must match the contract's field
 * ids for the language autofill to run.
 */
private const val COUNTRY = "country"
private const val LANGUAGE = "preferred_language"

/**
 * Screen for creating a new record of the door's entity. Save is enabled once every required
 * field is filled; after the record is created it is linked into the door's link field, if one
 * is given. Changing the country prefills the preferred language until the user sets the
 * language themselves.
 */
@Composable
fun CoreNewRecordScreen(core: CoreAccess, door: CoreDoor.New, navigation: CoreNavigation) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contract = core.contract(door.entity)
    val prefill = remember(door.prefill) { CoreFields.prefill(door.prefill) }
    // Keyed on whether the contract exists, so a contract that becomes available after the first
    // composition reseeds the values instead of leaving the empty map.
    val values = remember(door.entity, contract != null) {
        mutableStateOf(
            contract?.let { CoreRules.seededValues(it, prefill) }
                ?: emptyMap(),
        )
    }
    // Reset when the entity changes, so a new form starts with language autofill active again.
    val languageEdited = remember(door.entity) { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // The record once created, so a Save after a failed link re-runs only the link.
    val createdRecord = remember { mutableStateOf<JsonObject?>(null) }
    val options = rememberEditOptions(core, contract, null, true)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WorkTopBar(
            title = contract?.let { stringResource(R.string.core_new_entity, it.singularLabel) }
                ?: stringResource(R.string.core_title),
            close = stringResource(R.string.core_cancel),
            onClose = navigation.back,
        ) {
            // The Save button is shown only when a contract exists and allows creation.
            contract?.takeIf { it.canCreate }?.let { contract ->
                FilledButton(
                    stringResource(if (saving.value) R.string.core_saving else R.string.core_save),
                    onClick = remember(contract, scope, core, values, door, context, navigation, createdRecord) {
                        {
                            save(
                                contract = contract,
                                scope = scope,
                                saving = saving,
                                access = core,
                                door = door,
                                context = context,
                                navigation = navigation,
                                values = values,
                                saveError = saveError,
                                createdRecord = createdRecord,
                            )
                        }
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    enabled = !saving.value && CoreRules.requiredPresent(contract, values.value),
                    compact = true,
                )
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Without a contract, or when creation is not allowed, the form is replaced by
            // CoreAccess's error message or the generic not-listed text.
            if (contract != null && contract.canCreate) {
                CoreFieldGroups(
                    contract = contract,
                    record = JsonObject(values.value),
                    values = values.value,
                    editable = true,
                    options = options,
                    onEdit = remember(values, languageEdited, contract) { { transform -> edit(contract, values, languageEdited, transform) } },
                    onRelated = remember(navigation) { { navigation.openRelated(it.entity, it.id, it.title) } },
                )
            } else {
                WorkSection {
                    WorkErrorNotice(
                        core.errorMessage ?: stringResource(R.string.core_not_listed),
                    )
                }
            }
        }
    }
    // A spinner is shown for as long as the save coroutine runs; save's finally block clears it.
    if (saving.value) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        }
    }
    // Dismissing the dialog clears the message, so the dialog stays hidden until the next failure.
    saveError.value?.let { message ->
        CoreSaveError(message, onDismiss = remember { { saveError.value = null } })
    }
}

/**
 * Apply a field edit. A country change fills in the preferred language unless the user has
 * set the language themselves.
 */
private fun edit(
    contract: CoreEntityContract?,
    values: MutableState<Map<String, JsonElement>>,
    languageEdited: MutableState<Boolean>,
    transform: (Map<String, JsonElement>) -> Map<String, JsonElement>,
) {
    val before = values.value
    var after = transform(before)
    // Only the transform's own change to the language marks it as edited; the autofill below does
    // not. On later calls the filled-in value is already in before, so it does not trip this
    // check.
    if (after[LANGUAGE] != before[LANGUAGE]) languageEdited.value = true
    // Example: country changes from empty to "DE" with the language untouched, so language becomes
    // CoreFields.preferredLanguage("DE"); once the user picks a language, later country changes
    // leave it alone. The contract must also declare the language field.
    if (after[COUNTRY] != before[COUNTRY] && !languageEdited.value &&
        contract?.field(LANGUAGE) != null
    ) {
        // A country removed or not readable as a string passes the empty string to
        // preferredLanguage.
        after = after + (LANGUAGE to JsonPrimitive(CoreFields.preferredLanguage(coreString(after[COUNTRY]) ?: "")))
    }
    values.value = after
}

private fun save(
    contract: CoreEntityContract?,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    access: CoreAccess,
    door: CoreDoor.New,
    context: Context,
    navigation: CoreNavigation,
    values: MutableState<Map<String, JsonElement>>,
    saveError: MutableState<String?>,
    createdRecord: MutableState<JsonObject?>,
) {
    // A missing contract returns before saving is set, so no spinner appears.
    val contract = contract ?: return
    // A second call while a save is running is ignored.
    if (saving.value) return
    saving.value = true
    scope.launch {
        try {
            // The payload is built from the values at launch time, and the create result is stored
            // before linking, so a failed link does not cause a second create on retry.
            val created = createdRecord.value ?: access.create(
                contract.id,
                CoreRules.payload(contract, values.value),
            ).also { createdRecord.value = it }
            // Linking runs only after the create succeeds, because it needs the new record's id. A
            // failed link lands in the catch below: the error is shown and the screen stays open,
            // and Save again re-runs only the link for the record already created.
            door.link?.let { lookup ->
                access.save(
                    entity = lookup.entity,
                    id = lookup.id,
                    values = mapOf(lookup.field to JsonPrimitive(created.coreId)),
                )
            }
            // The toast and the back navigation happen only after both the create and any link
            // have succeeded.
            toast(context.getString(R.string.core_created, contract.singularLabel))
            navigation.back()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Exceptions without a message fall back to their toString so the dialog never gets an
            // empty message.
            saveError.value = error.message ?: error.toString()
        } finally {
            // Runs on success, failure and cancellation, so the button and spinner always return
            // to the idle state.
            saving.value = false
        }
    }
}
