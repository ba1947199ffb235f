package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkIconButton
import work.starlings.contracts.InboxItem

// Filter icon button with a dropdown of the inbox sources present in the items.
@Composable
private fun InboxFilterMenu(
    filter: String,
    items: List<InboxItem>,
    onFilter: (String) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    // Set of sources that actually occur, so a source with no items gets no entry.
    val sources = items.map(WorkInbox::filterSource).toSet()
    val choices =
        buildList {
            add("all")
            // Order follows WorkInbox.filterSources rather than item order. "note" is never
            // offered, even when it is the current filter. The current filter stays listed after
            // its items are gone, so the selected entry remains visible.
            addAll(
                WorkInbox.filterSources.filter { source ->
                    source != "note" && (source in sources || source == filter)
                },
            )
        }

    Box {
        WorkIconButton(
            icon = Icons.Filled.FilterList,
            label = stringResource(R.string.work_filter_inbox),
            onClick = { expanded = true },
            tint = if (filter == "all") colors.secondary else colors.accent,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = colors.elevated,
        ) {
            choices.forEach { source ->
                MenuChoice(
                    label = inboxSourceTitle(resources, source),
                    selected = source == filter,
                    onClick = {
                        onFilter(source)
                        expanded = false
                    },
                )
            }
            // Reset appears only while filtered. It is also the only way back from a filter that
            // is not listed, such as "note".
            if (filter != "all") {
                HorizontalDivider(color = colors.border)
                DropdownMenuItem(
                    text = { Text(resources.getString(R.string.work_reset), color = colors.primary, style = StarlingsType.body) },
                    onClick = {
                        onFilter("all")
                        expanded = false
                    },
                )
            }
        }
    }
}
