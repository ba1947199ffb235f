/*
 * Draws the task checklist in Compose, turning records into grouped, clickable rows.
 * CoreTaskChecklist has CoreTasks group the records into sections, then shows either an empty
 * state or a LazyColumn of section headers, task rows and a trailing create row. Each CoreTaskRow
 * works out its done flag, title, due label and responsible label from its record, and routes
 * gestures to the callbacks it is given: the checkbox to onToggle, a tap to onOpen, and a long
 * press to CoreRowMenu. contract.canCreate gates every create control, and contract.canUpdate
 * gates the checkbox.
 */
package work.starlings.android.core.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import work.starlings.android.R
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreTasks
import work.starlings.android.core.coreDisplayName
import work.starlings.android.core.coreId
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.workspace.work.LocalKindNames

/**
 * The task checklist: records grouped into sections, each under a header row, with an
 * empty state when there is nothing to show. Where the contract allows creating, each header
 * offers a "+" that creates a task prefilled for that section, and a trailing row creates one
 * without a prefill.
 */
@Composable
fun CoreTaskChecklist(
    contract: CoreEntityContract,
    records: List<JsonObject>,
    showCompleted: Boolean,
    lingering: Set<String>,
    actions: CoreRowActions,
    onToggle: (JsonObject) -> Unit,
    onOpen: (JsonObject) -> Unit,
    onCreate: (prefill: Map<String, String>) -> Unit,
) {
    val colors = Starlings.colors
    // The first configured locale is used both for grouping and as a remember key, so switching
    // the device language regroups the sections.
    val locale = LocalContext.current.resources.configuration.locales[0]

    // Sections are recomputed only when one of these four keys changes; a recomposition caused by
    // new callbacks or a new contract reuses the cached grouping.
    val sections = remember(records, showCompleted, lingering, locale) {
        CoreTasks.sections(records, showCompleted, lingering, locale)
    }
    // An empty section list replaces the whole list with the caught-up panel; the early return
    // keeps the LazyColumn from being built at all.
    if (sections.isEmpty()) {
        // All caught up.
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so it has no content description; the two texts below carry
            // the meaning.
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(40.dp), tint = colors.secondary)
            Text(
                stringResource(R.string.core_tasks_all_caught_up),
                color = colors.primary,
                style = StarlingsType.title3.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(R.string.core_tasks_none),
                color = colors.secondary,
                style = StarlingsType.body,
            )
            if (contract.canCreate) {
                // An empty map asks onCreate for a task with no prefilled fields.
                BorderedButton(stringResource(R.string.core_tasks_new), { onCreate(emptyMap()) }, prominent = true)
            }
        }
        return
    }

    // Header title for sections that have no title of their own.
    val projectsMissing = stringResource(R.string.core_tasks_no_project, LocalKindNames.current.project.singular)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
    ) {
        for (section in sections) {
            // The fallback title also goes into the header button's accessibility label, so a
            // section without a title is still announced.
            val title = section.title ?: projectsMissing
            // Header keys carry an "h:" prefix so they stay apart from the record keys, which
            // start with the bare section id; keys must be unique across the whole list.
            item(key = "h:${section.id}") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 32.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = colors.primary,
                        style = StarlingsType.headline,
                    )
                    if (contract.canCreate) {
                        // The button label includes the section title, and the tap hands onCreate
                        // the prefill that CoreTasks derives for this section.
                        WorkIconButton(
                            Icons.Filled.Add,
                            stringResource(R.string.core_tasks_new_in, title),
                            { onCreate(CoreTasks.prefill(section)) },
                        )
                    }
                }
            }
            // Each record key combines section id and record id, so the same record can appear
            // under two sections without a key clash. For example, the third record without an id
            // in section "p1" gets "p1:#2".
            itemsIndexed(
                section.records,
                // Records without an id fall back to their position within the section.
                key = { index, record ->
                    val id = record.coreId
                    "${section.id}:${id.ifEmpty { "#$index" }}"
                },
            ) { _, record ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .background(colors.panel, panelShape(0, 1))
                        .padding(horizontal = 16.dp),
                ) {
                    // The callbacks are bound to this record here, so the row only reports the
                    // gesture and never passes the record back.
                    CoreTaskRow(
                        contract,
                        record,
                        actions,
                        onToggle = { onToggle(record) },
                        onOpen = { onOpen(record) },
                    )
                }
            }
        }
        // Trailing row that creates a task without a prefill.
        if (contract.canCreate) {
            item(key = "new") {
                // Modifier order matters: the outer padding insets the panel from the screen edge,
                // the background paints only inside it, the clickable covers the whole panel, and
                // the inner padding spaces the content within that tappable area.
                Row(
                    Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 18.dp)
                        .fillMaxWidth()
                        .background(colors.panel, panelShape(0, 1))
                        .combinedClickable(role = Role.Button) { onCreate(emptyMap()) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AddCircle, null, Modifier.size(22.dp), tint = colors.primary)
                    Text(
                        stringResource(R.string.core_tasks_new),
                        color = colors.primary,
                        style = StarlingsType.body.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/**
 * One task row, at least 44dp high: a 48dp checkbox cell that toggles the task, and a name +
 * date + person column that opens the record on tap and the row menu on long press.
 */
@Composable
internal fun CoreTaskRow(
    contract: CoreEntityContract,
    record: JsonObject,
    actions: CoreRowActions,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = Starlings.colors
    val resources = LocalContext.current.resources
    val locale = resources.configuration.locales[0]
    // Keyed with the record, this remembered flag follows its row when the list reorders; it is
    // the menu's only open or closed state.
    var menuOpen by remember { mutableStateOf(false) }

    val done = CoreTasks.isDone(record)
    val title = coreDisplayName(record, contract.primaryField, contract.singularLabel)
    // Relative days use localized words; any other day is formatted as month and day only, with no
    // year, in the order and form the locale's best pattern for "MMMd" gives.
    val dueLabel = when (val due = CoreTasks.due(record)) {
        null -> null
        CoreTasks.Due.Today -> resources.getString(R.string.core_tasks_today)
        CoreTasks.Due.Tomorrow -> resources.getString(R.string.core_tasks_tomorrow)
        CoreTasks.Due.Yesterday -> resources.getString(R.string.core_tasks_yesterday)
        is CoreTasks.Due.Day -> DateTimeFormatter
            .ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
            .format(due.date)
    }
    // Named people show their own name; the two fixed kinds of responsible party map to localized
    // strings instead.
    val responsibleLabel = when (val who = CoreTasks.responsible(record)) {
        null -> null
        is CoreTasks.Responsible.Named -> who.name
        CoreTasks.Responsible.Envisioning -> resources.getString(R.string.core_tasks_envisioning)
        CoreTasks.Responsible.Client -> resources.getString(R.string.core_tasks_client)
    }

    Box(Modifier) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label states the action a tap will take, reopen for a done task and complete
            // otherwise, and names the task so screen readers tell rows apart.
            val checkDescription = if (done) {
                resources.getString(R.string.core_tasks_reopen, title)
            } else {
                resources.getString(R.string.core_tasks_complete, title)
            }
            // The 48dp cell is a larger touch target than the 26dp icon. When canUpdate is false,
            // clicks are disabled but the icon still shows the state.
            Box(
                Modifier
                    .size(48.dp)
                    .combinedClickable(enabled = contract.canUpdate, role = Role.Checkbox, onClick = onToggle)
                    .semantics { contentDescription = checkDescription },
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the enclosing cell's semantics already supply
                // one.
                Icon(
                    if (done) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                    null,
                    Modifier.size(26.dp),
                    tint = if (done) colors.primary else colors.secondary,
                )
            }
            // Open and long-press live on this column rather than on the whole row, so a tap on
            // the checkbox never also opens the record.
            Column(
                Modifier
                    .weight(1f)
                    .combinedClickable(role = Role.Button, onClick = onOpen, onLongClick = { menuOpen = true })
                    .padding(end = 16.dp, top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // A done task is drawn in secondary ink and struck through, matching the filled
                // checkbox.
                Text(
                    title,
                    color = if (done) colors.secondary else colors.primary,
                    style = StarlingsType.body.copy(
                        textDecoration = if (done) TextDecoration.LineThrough else null,
                    ),
                )
                // Each secondary line is added only when its label resolved; a record with neither
                // a due date nor a responsible party shows just the title.
                if (dueLabel != null) CoreTaskLine(Icons.Filled.CalendarToday, dueLabel)
                if (responsibleLabel != null) CoreTaskLine(Icons.Filled.Person, responsibleLabel)
            }
        }
        // The menu gets the current flag and a dismiss lambda; that lambda is the only place in
        // this code that sets menuOpen back to false.
        CoreRowMenu(record, actions, menuOpen) { menuOpen = false }
    }
}

/** The secondary line under a task name: a 12dp glyph and secondary-ink caption text. */
@Composable
private fun CoreTaskLine(icon: ImageVector, text: String) {
    val colors = Starlings.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph is decorative, so accessibility reads only the caption text that follows.
        Icon(icon, null, Modifier.size(12.dp), tint = colors.secondary)
        Text(text, color = colors.secondary, style = StarlingsType.caption)
    }
}
