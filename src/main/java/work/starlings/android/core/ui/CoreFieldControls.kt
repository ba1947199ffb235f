/*
 * Jetpack Compose controls for editing one record's fields: a choice menu, a link opener, a
 * typeahead picker, list, image and SVG text fields, characteristic pills, tag chips, a date-time
 * field and a birthday editor. Most editors read the current value as a JsonElement, or a map of
 * them, and report each edit through a callback that gets a new value built by the CoreFields or
 * CoreRules helpers. The caller owns the stored value and passes the update back in on the next
 * composition. Each control keeps only passing UI state locally, such as whether a menu is open,
 * the typed query, a text draft or the dialog step. CoreStack supplies the labelled layout for
 * several editors, CoreMenuRow is reused by the birthday editor, and CoreTimeDialog serves the
 * date-time field.
 */
package work.starlings.android.core.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.R
import work.starlings.android.core.CoreCharacteristicOption
import work.starlings.android.core.CoreFieldContract
import work.starlings.android.core.CoreFields
import work.starlings.android.core.CoreRules
import work.starlings.android.core.CoreTarget
import work.starlings.android.core.coreString
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkLabeledRow

/**
 * A labelled row that opens a dropdown of (id, title) pairs; it reports the picked id, not the
 * title, through onPick.
 */
@Composable
fun CoreMenuRow(
    label: String,
    choices: List<Pair<String, String>>,
    selected: String,
    trailing: (@Composable () -> Unit)? = null,
    onPick: (String) -> Unit,
) {
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    // If selected is not among the ids, the raw id is shown as the title.
    val title = choices.firstOrNull { it.first == selected }?.second ?: selected
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the labelled row take the free width, so the optional trailing content
        // keeps its natural size at the end.
        Box(Modifier.weight(1f)) {
            WorkLabeledRow(label, title, { expanded = true })
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                shape = RoundedCornerShape(14.dp),
                containerColor = colors.elevated,
            ) {
                // The check mark appears only on the item whose id equals selected; picking an
                // item closes the menu before reporting the id.
                choices.forEach { (id, value) ->
                    DropdownMenuItem(
                        text = { Text(value, color = colors.primary, style = StarlingsType.body) },
                        onClick = {
                            expanded = false
                            onPick(id)
                        },
                        trailingIcon = {
                            if (id == selected)
                                Icon(Icons.Filled.Check, null, tint = colors.secondary)
                        },
                    )
                }
            }
        }
        if (trailing != null) trailing.invoke()
    }
}

/** Opens the single target directly, or a menu of targets when there are several;
 *  shows nothing when there are no targets. */
@Composable
fun CoreRelationOpen(targets: List<CoreTarget>, onOpen: (CoreTarget) -> Unit) {
    if (targets.isEmpty()) return
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    // singleOrNull is null when there are two or more targets, so only is set exactly when there
    // is one target.
    val only = targets.singleOrNull()
    // This label is used only as the button's accessibility description; a target without a title
    // is named with the generic record string.
    val label = only?.let { "${stringResource(R.string.core_open_named, it.title ?: stringResource(R.string.core_record))}" }
        ?: stringResource(R.string.core_open_linked)
    Box {
        // With one target a tap opens it directly; otherwise the tap only expands the menu below,
        // so the menu never opens for a single target.
        Box(
            Modifier.padding(end = 8.dp)
                .size(40.dp)
                .clickable(role = Role.Button) { if (only != null) onOpen(only) else expanded = true }
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(20.dp), tint = colors.secondary)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = colors.elevated,
        ) {
            // Resolved once here and shared by every menu item whose target has no title.
            val fallback = stringResource(R.string.core_record)
            targets.forEach { target ->
                DropdownMenuItem(
                    text = { Text(target.title ?: fallback, color = colors.primary, style = StarlingsType.body) },
                    onClick = {
                        expanded = false
                        onOpen(target)
                    },
                )
            }
        }
    }
}

/**
 * A search-and-pick control over options, storing a list of option ids; in single mode the list
 * holds at most the one picked id.
 */
@Composable
fun CoreTypeahead(
    label: String,
    prompt: String,
    options: List<CoreFields.Option>,
    multiple: Boolean,
    selection: List<String>,
    onSelection: (List<String>) -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = Starlings.colors
    // The query is local to this composable; it is cleared after each pick.
    var query by remember { mutableStateOf("") }
    val selected = CoreFields.selected(options, selection)
    val matches = CoreFields.matches(options, selection, query)

    // Adds the option (or replaces the selection when single) and clears the query.
    fun pick(option: CoreFields.Option) {
        // Multiple mode appends the id to the current selection, while single mode replaces the
        // whole selection with a one-item list.
        onSelection(if (multiple) selection + option.id else listOf(option.id))
        query = ""
    }

    // A local composable helper that draws a 32dp remove button, whose tap reports the selection
    // without this option's id.
    @Composable
    fun remove(option: CoreFields.Option) {
        val description = stringResource(R.string.core_remove_named, option.title)
        Box(
            Modifier.size(32.dp)
                .clickable(role = Role.Button) { onSelection(selection - option.id) }
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Cancel, null, Modifier.size(18.dp), tint = colors.secondary.copy(alpha = 0.6f))
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 0.dp, top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.primary, style = StarlingsType.body, modifier = Modifier.weight(1f))
            // The header shows the chosen title and its remove button only in single mode; in
            // multiple mode the chosen options are listed below instead.
            if (!multiple && selected.firstOrNull() != null) {
                Text(selected.first().title, color = colors.secondary, style = StarlingsType.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp))
                remove(selected.first())
            } else if (selected.isEmpty())
                Text(stringResource(R.string.core_none), color = colors.secondary.copy(alpha = 0.6f), style = StarlingsType.body, modifier = Modifier.padding(end = 16.dp))
            if (trailing != null) trailing.invoke()
        }
        if (multiple) selected.forEach { option ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(option.title, color = colors.primary, style = StarlingsType.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                remove(option)
                Spacer(Modifier.width(8.dp))
            }
        }
        Box(Modifier.padding(end = 16.dp)) {
            // Pressing done on the keyboard picks the first match and does nothing when there are
            // no matches.
            StarlingsField(query, { query = it }, prompt, onDone = {
                matches.firstOrNull()?.let { option -> pick(option) }
            })
        }
        // The match list, or the no-matches note, shows only while the query has non-blank text.
        if (query.isNotBlank()) {
            if (matches.isEmpty())
                Text(stringResource(R.string.core_no_matches), color = colors.secondary, style = StarlingsType.callout)
            else Column(Modifier.padding(end = 16.dp), verticalArrangement = Arrangement.Top) {
                matches.forEach { option ->
                    Text(option.title, color = colors.primary, style = StarlingsType.body, modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        pick(option)
                    }.padding(vertical = 8.dp))
                }
            }
        }
    }
}

/** A label over a content block. */
@Composable
fun CoreStack(label: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, color = Starlings.colors.secondary, style = StarlingsType.footnote)
        content()
    }
}

/**
 * A multi-line text editor for a list value, kept as a local draft so typing is not reformatted
 * under the user.
 */
@Composable
fun CoreStringListField(field: CoreFieldContract, element: JsonElement?, onChange: (JsonElement) -> Unit) {
    val text = CoreFields.listText(element)
    // Keyed by field name, so moving this composable to another field starts a fresh draft.
    var draft by remember(field.name) { mutableStateOf(text) }
    // The draft is replaced only when its parsed-and-reformatted form differs from the stored
    // value's text; edits that normalize to the same value keep their typing, while outside
    // changes overwrite it.
    if (CoreFields.listText(CoreFields.listValue(draft)) != text) draft = text
    CoreStack(field.label) {
        StarlingsField(draft, {
            draft = it
            // Every keystroke is parsed and sent up, so the stored value tracks the draft at all
            // times.
            onChange(CoreFields.listValue(it))
        }, field.placeholder ?: "", contentDescription = field.label, singleLine = false, minLines = 8)
    }
}

/** Characteristics offered as tappable pills; a tap toggles the named one. */
@Composable
fun CoreCharacteristicPills(
    field: CoreFieldContract,
    element: JsonElement?,
    options: List<CoreCharacteristicOption>,
    onChange: (JsonElement) -> Unit,
) {
    val colors = Starlings.colors
    // The pill names come from both the offered options and the current value; an empty result
    // shows the no-characteristics note instead.
    val names = CoreFields.pillNames(options, element)
    CoreStack(field.label) {
        if (names.isEmpty())
            Text(stringResource(R.string.core_no_characteristics), color = colors.secondary, style = StarlingsType.callout)
        else FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            names.forEach { name ->
                val on = CoreFields.isOn(element, name)
                Text(
                    CoreRules.characteristicLabel(name),
                    color = if (on) colors.accentInk else colors.primary,
                    style = StarlingsType.callout,
                    modifier = Modifier.background(if (on) colors.accent else colors.elevated, CircleShape)
                        .clickable(role = Role.Checkbox) { onChange(CoreFields.toggle(element, name)) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}

/** The entry's tags, shown as read-only chips. */
@Composable
fun CoreTagChips(label: String, tags: List<String>) {
    val colors = Starlings.colors
    CoreStack(label) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty tag list leaves only the label above an empty row.
            tags.forEach { tag ->
                Text(
                    tag,
                    color = colors.primary,
                    style = StarlingsType.callout,
                    modifier = Modifier.background(colors.elevated, CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}

/** A date-time field: the value shows formatted, and a tap picks the day in a dialog, then the
 *  time, storing the result through [CoreFields.iso]. */
@Composable
fun CoreDateTimeField(field: CoreFieldContract, element: JsonElement?, onChange: (JsonElement) -> Unit) {
    val zone = ZoneId.systemDefault()
    // The dialog step moves from idle to the day dialog on a tap, then to the time dialog once a
    // day is chosen; dismissing either dialog returns to idle.
    var editing by remember { mutableStateOf(0) } // 0 idle, 1 choosing the day, 2 choosing the time
    var day by remember { mutableStateOf<LocalDate?>(null) }
    // A missing or unparseable value starts the dialogs at the current moment in the device's time
    // zone.
    val date = (CoreFields.instant(coreString(element)) ?: Instant.now()).atZone(zone)
    WorkLabeledRow(
        field.label,
        coreString(element)?.ifEmpty { null }?.let {
            // The single value is wrapped in an object keyed by the field name so the shared
            // display formatting can read it.
            CoreRules.displayValue(field, JsonObject(mapOf(field.name to JsonPrimitive(it))))
        }.orEmpty(),
        { editing = 1 },
    )
    if (editing == 1) CoreDayDialog(date.toLocalDate(), { editing = 0 }) {
        day = it
        editing = 2
    }
    if (editing == 2) {
        val t = date.toLocalTime()
        CoreTimeDialog(t, { editing = 0 }) { time ->
            editing = 0
            // Falls back to the stored day if no day was recorded from the first dialog.
            val chosenDay = day ?: date.toLocalDate()
            // The picked local day and time are read in the system zone; under java.time rules, a
            // time that falls in a daylight-saving gap is moved forward by the gap's length.
            val instant = LocalDateTime.of(chosenDay, time).atZone(zone).toInstant()
            onChange(JsonPrimitive(CoreFields.iso(instant)))
        }
    }
}

/** A 24-hour time picker in a dialog. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CoreTimeDialog(time: LocalTime, onDismiss: () -> Unit, onPick: (LocalTime) -> Unit) {
    val colors = Starlings.colors
    // The picker starts at the given hour and minute, always in 24-hour mode.
    val state = rememberTimePickerState(time.hour, time.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(LocalTime.of(state.hour, state.minute)) }) { Text(stringResource(R.string.done), color = colors.primary) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_cancel), color = colors.primary) } },
        text = { TimePicker(state) },
        containerColor = colors.elevated,
    )
}

/**
 * A URL text field for an image, with a 160dp preview above it when the URL passes the
 * secure-image check.
 */
@Composable
fun CoreImageField(field: CoreFieldContract, element: JsonElement?, onChange: (JsonElement) -> Unit) {
    CoreStack(field.label) {
        val url = coreString(element).orEmpty()
        if (CoreFields.secureImage(url)) CoreRemoteImage(url, Modifier.fillMaxWidth().height(160.dp))
        // The text field is shown whatever the URL is, and each edit is turned into the stored
        // value by CoreRules.text.
        StarlingsField(url, { onChange(CoreRules.text(field, it)) }, field.placeholder ?: stringResource(R.string.core_image_url), keyboard = KeyboardType.Uri, contentDescription = field.label)
    }
}

/**
 * A raw text editor for SVG markup, at least 12 lines tall, storing the text through
 * CoreRules.text.
 */
@Composable
fun CoreSvgField(field: CoreFieldContract, element: JsonElement?, onChange: (JsonElement) -> Unit) {
    CoreStack(field.label) {
        StarlingsField(
            coreString(element).orEmpty(),
            { onChange(CoreRules.text(field, it)) },
            field.placeholder ?: "",
            singleLine = false,
            minLines = 12,
            contentDescription = field.label,
        )
    }
}

/** Editor for the birthday fields: month and day menus, an optional year, and the saved value. */
@Composable
fun CoreBirthdayEditor(values: Map<String, JsonElement>, onValues: (Map<String, JsonElement>) -> Unit) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val month = CoreFields.integer(values["birthday_month"])
    val day = CoreFields.integer(values["birthday_day"])
    val year = CoreFields.integer(values["birthday_year"])
    val unset = stringResource(R.string.core_not_set)
    val locale = context.resources.configuration.locales[0]
    // The id "0" stands for not set; months use ids "1" to "12" with standalone full names in the
    // device's first locale.
    val monthChoices = listOf("0" to unset) + (1..12).map {
        it.toString() to Month.of(it).getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, locale)
    }
    // The picked id is converted back to an integer, so choosing not set passes 0 to setMonth.
    CoreMenuRow(label = stringResource(R.string.core_month), choices = monthChoices, selected = (month ?: 0).toString(), onPick = { onValues(CoreFields.setMonth(values, it.toInt())) })
    // The day menu appears only once a month is set; until then a read-only row shows not set.
    if (month != null) {
        // The day range ends at maximumDay for the chosen month and year, with "0" again meaning
        // not set.
        val dayChoices = listOf("0" to unset) + (1..CoreFields.maximumDay(month, year)).map { it.toString() to it.toString() }
        CoreMenuRow(label = stringResource(R.string.core_day), choices = dayChoices, selected = (day ?: 0).toString(), onPick = { onValues(CoreFields.setDay(values, it.toInt())) })
    } else WorkLabeledRow(stringResource(R.string.core_day), unset)
    // The optional year field appears only after a day is chosen, and its raw text goes to setYear
    // unparsed.
    if (day != null) Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        StarlingsField(year?.toString().orEmpty(), { onValues(CoreFields.setYear(values, it)) }, stringResource(R.string.core_year_optional), keyboard = KeyboardType.Number)
    }
    // The saved-as row shows only when the stored values form a birthday.
    CoreFields.birthday(values)?.let { birthday ->
        WorkLabeledRow(stringResource(R.string.core_saved_as), birthdayText(birthday, locale))
    }
    // The clear action is offered only while a month is set.
    if (month != null) Text(
        stringResource(R.string.core_clear_birthday),
        color = colors.danger,
        style = StarlingsType.body,
        modifier = Modifier.fillMaxWidth()
            .clickable(role = Role.Button) { onValues(CoreFields.clearBirthday(values)) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/**
 * Formats a birthday for display in the given locale, leaving out the year when it is unknown.
 */
internal fun birthdayText(birthday: CoreFields.Birthday, locale: Locale): String {
    // The best-pattern skeleton lets the locale choose the order and separators, so the same
    // birthday can read month first in one locale and day first in another.
    val pattern = DateFormat.getBestDateTimePattern(locale, if (birthday.year == null) "MMMMd" else "yMMMMd")
    // A yearless birthday is built in 2000, a leap year, so 29 February still forms a valid date;
    // the year-free pattern keeps 2000 out of the text.
    val date = LocalDate.of(birthday.year ?: 2000, birthday.month, birthday.day)
    return DateTimeFormatter.ofPattern(pattern, locale).format(date)
}
