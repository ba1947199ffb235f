/*
 * A bottom-sheet form creates a new contact or edits an existing one, then passes the saved
 * contact to onSaved. Form state is remembered per contact id, and the contact options are fetched
 * once from the store to fill the language and characteristic pickers. On save, name and title are
 * checked through ContactForm and the birthday through the profile draft. A coroutine then calls
 * createContact or updateContact, or shows the failure message. The saving flag blocks a second
 * submit and drives the button label and the spinner.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactOptionsResponse

/** Add or edit a contact, with their organization, addresses, birthday, language, outreach status and characteristics. */
@Composable
fun ContactEditorSheet(
    store: WorkStore,
    contact: CrmContactDetail?,
    onDismiss: () -> Unit,
    organization: Relation? = null,
    onSaved: (CrmContactDetail) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // These fields are keyed on contact?.id, so opening the sheet for a different contact, or
    // switching between none and one, rebuilds them from that contact. Recomposition with the same
    // id keeps the user's edits.
    var name by remember(contact?.id) { mutableStateOf(contact?.name ?: "") }
    var title by remember(contact?.id) { mutableStateOf(contact?.title ?: "") }
    // Stored emails are joined one per line, and the raw text is passed to ContactForm when
    // saving.
    var addresses by remember(contact?.id) { mutableStateOf((contact?.emails ?: emptyList()).joinToString("\n")) }
    var picked by remember(contact?.id) {
        val current = contact
        val id = current?.organizationId
        mutableStateOf(
            when {
                // An existing contact's organization is used as the single selection, with the id
                // as the label when the name is null: organizationId "o1" with no name gives
                // Relation("o1", "o1").
                current != null && id != null -> listOf(Relation(id, current.organizationName ?: id))
                // The preset organization applies only to a new contact; an existing contact
                // without one starts with an empty selection.
                current == null && organization != null -> listOf(organization)
                else -> emptyList()
            }
        )
    }
    // The untouched starting profile is kept so that the update call and the characteristic
    // toggles can compare edits against it.
    val initialProfile = remember(contact?.id) { contact?.let { ContactProfileDraft.of(it) } }
    var profile by remember(contact?.id) { mutableStateOf(initialProfile ?: ContactProfileDraft()) }

    // Unlike the form fields, these are not keyed on the contact, so they persist if the contact
    // changes.
    var options by remember { mutableStateOf<CrmContactOptionsResponse?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once when the sheet enters composition. Until it returns, options stay null and the
    // pickers offer only the profile's own values.
    LaunchedEffect(Unit) { options = store.contactOptions() }

    val locale = Locale.getDefault()

    fun save() {
        // The first guard stops double submits. A blank name returns silently, which matches the
        // disabled primary button.
        if (saving) return
        if (name.isBlank()) return
        val validationProblem = ContactForm.problem(name, title)
        if (validationProblem != null) {
            // The validation problem is turned into a localized message carrying the field name
            // and, for the length case, the maximum.
            error = when (validationProblem) {
                is LeadForm.Problem.Required -> resources.getString(R.string.work_error_required, validationProblem.field)
                is LeadForm.Problem.TooLong -> resources.getString(
                    R.string.work_error_too_long,
                    validationProblem.field,
                    validationProblem.max,
                )
            }
            return
        }
        // The draft reports its birthday problem as ready-made text, which is shown as is.
        val draftProblem = profile.birthdayProblem
        if (draftProblem != null) {
            error = draftProblem
            return
        }
        // Set before launching, so a second tap before the coroutine runs is rejected by the guard
        // above.
        saving = true
        scope.launch {
            try {
                // Only the first picked relation is sent; an empty selection sends a null
                // organizationId.
                val organizationId = picked.firstOrNull()?.id
                val saved = if (contact == null) {
                    store.createContact(ContactForm.create(name, title, organizationId, addresses, profile))
                } else {
                    // An update also receives the initial profile, alongside the edited profile.
                    store.updateContact(
                        contact.id,
                        ContactForm.update(name, title, organizationId, addresses, profile, initialProfile),
                    )
                }
                onSaved(saved)
            } catch (cancellation: CancellationException) {
                // Cancellation, for example when the scope ends because the sheet leaves
                // composition, is rethrown so it is not shown as an error.
                throw cancellation
            } catch (failure: Exception) {
                error = workMessage(failure)
            } finally {
                // Runs on success, failure and cancellation, so the form never stays locked in the
                // saving state.
                saving = false
            }
        }
    }

    WorkSheet(
        title = resources.getString(if (contact == null) R.string.work_add_contact else R.string.work_edit_contact),
        closeDescription = resources.getString(R.string.work_close),
        onDismiss = onDismiss,
        primaryLabel = resources.getString(if (saving) R.string.work_saving else R.string.work_save),
        primaryEnabled = !saving && name.isNotBlank(),
        onPrimary = ::save,
    ) {
        WorkSection {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Line breaks are replaced with spaces so the name stays on one line: pasted
                // "Ana\nLee" becomes "Ana Lee".
                StarlingsField(name, { name = it.replace('\n', ' ') }, resources.getString(R.string.work_field_name) + " *", capitalization = KeyboardCapitalization.Words)
            }
            WorkDivider()
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(title, { title = it.replace('\n', ' ') }, resources.getString(R.string.work_title_field))
            }
        }

        WorkSection(label = { WorkHeaderTitle(resources.getString(R.string.work_field_organization)) }) {
            RelationPicker(
                placeholder = resources.getString(R.string.work_search_organizations),
                emptyText = resources.getString(R.string.work_no_organizations_match),
                selected = picked,
                onSelected = { picked = it },
                search = OrganizationSearch(store),
                create = OrganizationCreate(store),
            )
        }

        WorkSection(label = { WorkHeaderTitle(resources.getString(R.string.work_field_addresses)) }) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Unlike name and title, line breaks are kept here, since each line holds one
                // address.
                StarlingsField(
                    value = addresses,
                    onChange = { addresses = it },
                    placeholder = resources.getString(R.string.work_email_placeholder),
                    accessibilityLabel = resources.getString(R.string.work_field_addresses),
                    keyboard = KeyboardType.Email,
                    autocapitalize = false,
                    minLines = 6,
                )
            }
        }

        // Day and year are only offered once a month is picked.
        WorkSection(label = { WorkHeaderTitle(resources.getString(R.string.work_birthday)) }) {
            val none = resources.getString(R.string.work_none)
            // The first entry is null, shown as "none", followed by months 1 to 12 with standalone
            // names in the device locale and a capitalized first letter. A month change goes
            // through withMonth rather than a plain copy.
            MenuPicker(
                label = resources.getString(R.string.work_month),
                options = listOf<Pair<Int?, String>>(null to none) +
                    Month.entries.map { month ->
                        month.value to month.getDisplayName(TextStyle.FULL_STANDALONE, locale)
                            .replaceFirstChar { it.titlecase(locale) }
                    },
                selection = profile.birthdayMonth,
                onChange = { profile = profile.withMonth(it) },
            )
            if (profile.birthdayMonth != null) {
                WorkDivider()
                // Days 1 to 31 are offered whatever month is chosen.
                MenuPicker(
                    label = resources.getString(R.string.work_day),
                    options = (1..31).map { it to it.toString() },
                    selection = profile.birthdayDay,
                    onChange = { profile = profile.copy(birthdayDay = it) },
                )
                WorkDivider()
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // The field shows empty text when no year is set; typed text is handed to
                    // withYear as a string.
                    StarlingsField(
                        profile.birthdayYear?.toString().orEmpty(),
                        { profile = profile.withYear(it) },
                        resources.getString(R.string.work_year),
                        keyboard = KeyboardType.Number,
                    )
                }
            }
        }

        WorkSection {
            val none = resources.getString(R.string.work_none)
            // The offered languages plus the contact's own, sorted by display name.
            val choices = (options?.languages.orEmpty().toSet() + profile.preferredLanguage)
                .sortedBy {
                    // Sorting uses the lowercased display name, so case does not affect the order.
                    // The set drops a contact language that is already offered.
                    ContactFilter.languageName(it)
                        .lowercase(locale)
                }
            MenuPicker(
                label = resources.getString(R.string.work_language),
                options = choices.map { it to ContactFilter.languageName(it) },
                selection = profile.preferredLanguage,
                onChange = { profile = profile.copy(preferredLanguage = it) },
            )
            WorkDivider()
            // A status outside the known list stays offered as its own choice.
            val extra = profile.signalsOutreachStatus?.takeUnless { it in ContactFilter.outreach }
            // "None" comes first, then the known statuses, then any unknown current status at the
            // end.
            MenuPicker(
                label = resources.getString(R.string.work_signals_status),
                options = listOf<Pair<String?, String>>(null to none) +
                    (ContactFilter.outreach + listOfNotNull(extra)).map { it to outreachTitle(resources, it) },
                selection = profile.signalsOutreachStatus,
                onChange = { profile = profile.copy(signalsOutreachStatus = it) },
            )
        }

        // Names from the options are merged with those in the initial and current profiles, so a
        // characteristic the contact already has still appears when the options lack it.
        val names = ContactProfileDraft.characteristicNames(
            options?.characteristics.orEmpty(),
            initialProfile?.characteristics.orEmpty() + profile.characteristics,
        )
        // With no names at all, the whole characteristics section is omitted.
        if (names.isNotEmpty()) {
            WorkSection(label = { WorkHeaderTitle(resources.getString(R.string.work_characteristics)) }) {
                names.forEachIndexed { index, name ->
                    if (index > 0) WorkDivider()
                    StarlingsToggle(
                        label = ContactFieldText.characteristic(name),
                        checked = profile.characteristics[name] == true,
                        onChange = { profile = profile.withCharacteristic(name, it, initialProfile) },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
        }

        // The latest validation or save error appears below the form until it is replaced.
        error?.let { WorkSection { WorkErrorNotice(it) } }
        if (saving) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.secondary, strokeWidth = 2.dp)
            }
        }
    }
}
