package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.contracts.CrmIssueWire

@Composable
fun IssueFilterBar(
    filter: IssueFilter,
    issues: List<CrmIssueWire>,
    onChange: (IssueFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // Which menu is open: null when closed, otherwise "root" or one of its submenus.
    var currentMenu by remember { mutableStateOf<String?>(null) }
    // Submenus whose choice list is empty are left out of the root menu.
    val choices = filter.choices(issues)

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            Segmented(
                options = IssueFilter.State.entries.map { it to stateTitle(resources, it) },
                selected = filter.state,
                wrap = false,
                onSelected = { onChange(filter.segmentChanged(it)) },
            )
        }
        val filterDescription = resources.getString(R.string.work_filter_issues_label)
        Box {
        // One icon button opens the filter menu and its submenus. The icon changes shape
        // with the filter so a narrowed list can't be mistaken for no filter at all.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(role = Role.Button) { currentMenu = "root" }
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child semantics, including the role from
                    // clickable, so the label and the role are set again here.
                    contentDescription = filterDescription
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // Filled and accented when the filter is narrowed.
            Icon(
                imageVector = if (filter.isNarrowed()) { Icons.Filled.FilterAlt } else { Icons.Outlined.FilterAlt },
                contentDescription = null,
                tint = if (filter.isNarrowed()) { colors.accent } else { colors.primary },
            )
        }
        val anyone = resources.getString(R.string.work_anyone)
        // Null or an unknown key yields no items; the menu is also collapsed when null.
        val menuItems = when (currentMenu) {
            "root" -> {
                buildList {
                    IssueFilter.Sort.entries.forEach { sort ->
                        add(MenuChoice(sortTitle(resources, sort), selected = filter.sort == sort) { onChange(filter.sortBy(sort)) })
                    }
                    // Size after the sort rows. Each submenu row compares against it, so only the
                    // first one actually added gets the divider, whichever it is; with no labels,
                    // the assignee row takes it.
                    val labelsStart = this.size
                    if (choices.labels.isNotEmpty()) {
                        // Only switches currentMenu, so the menu stays expanded and swaps its
                        // items to the submenu.
                        add(MenuChoice(resources.getString(R.string.work_label_menu), topDivider = size == labelsStart) { currentMenu = "labels" })
                    }
                    if (choices.logins.isNotEmpty()) {
                        add(MenuChoice(resources.getString(R.string.work_assignee_menu), topDivider = size == labelsStart) { currentMenu = "assignees" })
                    }
                    if (choices.milestones.isNotEmpty()) {
                        add(MenuChoice(resources.getString(R.string.work_milestone), topDivider = size == labelsStart) { currentMenu = "milestones" })
                    }
                    // Only when there is something to clear.
                    if (filter.isNarrowed()) {
                        // Replaces the whole filter with IssueFilter(), so sort and the state
                        // segment return to its defaults as well.
                        add(MenuChoice(resources.getString(R.string.work_clear_filters), destructive = true, topDivider = true) { onChange(IssueFilter()) })
                    }
                }
            }
            "labels" -> {
                buildList {
                    add(MenuChoice(resources.getString(R.string.work_all_labels), selected = filter.labels.isEmpty()) { onChange(filter.clearLabels()) })
                    // A label row is checked only when it is the sole label in the filter; with
                    // two or more labels set, no row here shows as checked.
                    choices.labels.forEachIndexed { index, name ->
                        add(MenuChoice(name, selected = filter.labels == listOf(name), topDivider = index == 0) { onChange(filter.toggleLabel(name)) })
                    }
                }
            }
            "assignees" -> {
                buildList {
                    add(MenuChoice(anyone, selected = filter.assignee == null) { onChange(filter.anyAssignee()) })
                    // "none" means no assignee, kept apart from null, which means anyone.
                    add(MenuChoice(resources.getString(R.string.work_nobody), selected = filter.assignee == "none") { onChange(filter.noAssignee()) })
                    choices.logins.forEachIndexed { index, login ->
                        add(MenuChoice(login, selected = filter.assignee == login, topDivider = index == 0) { onChange(filter.selectAssignee(login)) })
                    }
                }
            }
            "milestones" -> {
                buildList {
                    add(MenuChoice(resources.getString(R.string.work_any_milestone), selected = filter.milestone == null) { onChange(filter.anyMilestone()) })
                    // As with assignees, "none" means no milestone and null means any. Rows below
                    // show the title but match and select by id.
                    add(MenuChoice(resources.getString(R.string.work_no_milestone), selected = filter.milestone == "none") { onChange(filter.noMilestone()) })
                    choices.milestones.forEachIndexed { index, (title, id) ->
                        add(MenuChoice(title, selected = filter.milestone == id, topDivider = index == 0) { onChange(filter.selectMilestone(id)) })
                    }
                }
            }
            else -> emptyList()
        }
        ChoiceMenu(
            expanded = currentMenu != null,
            onDismissRequest = { currentMenu = null },
            items = menuItems,
        )
        }
    }
}
