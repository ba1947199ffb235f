/*
 * Compose pieces for issue filters and issue editing: dropdown menu rows, label chips and an
 * assignee picker sheet. ChoiceMenuRow pairs a labelled row with ChoiceMenu, and the label and
 * milestone rows map facet data into MenuChoice lists whose actions report the new selection
 * through their onChange callbacks. AssigneePickerSheet keeps its own working set of logins and
 * hands it to onCommit only from the sheet's close action. LabelChip derives its fill, border and
 * text colours from the label's colour string, and LabelsBlock stacks a caption, a LabelChipRow
 * and an optional menu.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmIssueLabel
import work.starlings.contracts.CrmIssueUser

/**
 * Filter-menu rows, label chips and the assignee picker.
 */

@Composable
fun ChoiceMenuRow(label: String, value: String, choices: List<MenuChoice>, enabled: Boolean = true) {
    // Only the open flag is kept here; the selection itself lives in each choice's action, and the
    // remembered flag survives recomposition until ChoiceMenu's dismiss resets it.
    var open by remember { mutableStateOf(false) }
    // A disabled row is dimmed to 45% opacity and gets a null click handler, so the flag can never
    // become true and the menu stays closed.
    Box(Modifier.alpha(if (enabled) 1f else 0.45f)) {
        WorkLabeledRow(label, value, if (enabled) ({ open = true }) else null)
        // The menu sits in the same Box as the row, so the DropdownMenu is anchored to that row.
        ChoiceMenu(open, { open = false }, choices)
    }
}

/**
 * Stateless: the caller owns the open flag and what dismissal does.
 */
@Composable
fun ChoiceMenu(open: Boolean, onDismiss: () -> Unit, choices: List<MenuChoice>) {
    val colors = Starlings.colors
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.elevated,
    ) {
        // The index > 0 test stops a leading divider from being drawn when the first choice is
        // marked startsGroup.
        choices.forEachIndexed { index, choice ->
            if (index > 0 && choice.startsGroup) {
                HorizontalDivider(color = colors.border)
            }
            // Header choices are plain non-clickable text, and their run action is never called.
            if (choice.header) {
                Text(
                    text = choice.title,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
            } else {
                // The check icon is always laid out and only made transparent when unchecked, so
                // checked and unchecked titles stay aligned.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = choice.title,
                            color = if (choice.danger) colors.danger else colors.primary,
                            style = StarlingsType.body,
                        )
                    },
                    onClick = {
                        onDismiss()
                        choice.run()
                    },
                    modifier =
                        Modifier.clearAndSetSemantics {
                            // Clearing the merged child semantics means a screen reader hears the
                            // title once, with the checked state exposed as selected, since the
                            // check icon has no description.
                            contentDescription = choice.title
                            role = Role.Button
                            selected = choice.checked
                        },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp).alpha(if (choice.checked) 1f else 0f),
                            tint = colors.primary,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Choices are matched to the chosen list by label name, and each tap passes onChange the list that
 * IssueFilter.toggled returns for that name and the current list.
 */
@Composable
fun LabelsMenuRow(facets: IssueFacets, chosen: List<String>, enabled: Boolean, summary: String, onChange: (List<String>) -> Unit) {
    val resources = LocalContext.current.resources
    val title = resources.getString(R.string.work_labels)
    ChoiceMenuRow(title, summary, facets.labels.map { label ->
        MenuChoice(title = label.name, checked = label.name in chosen) {
            onChange(IssueFilter.toggled(label.name, chosen))
        }
    }, enabled)
}

/**
 * The first choice clears the milestone and is checked when chosen is null; each numbered pair
 * follows, with first as the id and second as the title. For example, chosen = 7 checks the pair
 * whose first is 7, and startsGroup on index 0 draws a divider under the none choice.
 */
@Composable
fun MilestoneMenuRow(facets: IssueFacets, chosen: Long?, enabled: Boolean, summary: String, noneTitle: String, onChange: (Long?) -> Unit) {
    val resources = LocalContext.current.resources
    val choices =
        listOf(MenuChoice(title = noneTitle, checked = chosen == null) { onChange(null) })
            .plus(facets.numbered.mapIndexed { index, milestone ->
                MenuChoice(
                    title = milestone.second,
                    checked = chosen == milestone.first,
                    startsGroup = index == 0,
                ) { onChange(milestone.first) }
            })
    ChoiceMenuRow(resources.getString(R.string.work_milestone), summary, choices, enabled)
}

/** Multi-select picker for issue assignees; hands the sorted logins to [onCommit] when the sheet closes. */
@Composable
fun AssigneePickerSheet(
    people: List<CrmIssueUser>,
    selected: List<String>,
    onCommit: (List<String>) -> Unit,
) {
    val resources = LocalContext.current.resources
    // The working set is seeded from selected once and is not keyed, so a later change to selected
    // does not reset it while the sheet is shown; duplicate logins collapse.
    var chosen by remember { mutableStateOf(selected.toSet()) }
    // The close action is the only path that reports changes, and it sorts the set, so {"zed",
    // "amy"} is committed as ["amy", "zed"].
    WorkSheet(resources.getString(R.string.work_assignees), resources.getString(R.string.work_close), { onCommit(chosen.sorted()) }) {
        WorkSection {
            val nobody = resources.getString(R.string.work_nobody)
            val empty = chosen.isEmpty()
            // The nobody row shows as checked exactly when the set is empty, and tapping it drops
            // every login.
            PickRow(nobody, empty) { chosen = emptySet() }
        }
        // The header shows the unassigned text for an empty set, otherwise the count, so three
        // logins give work_n_selected formatted with 3.
        WorkSection(header = {
            WorkHeaderTitle(
                if (chosen.isEmpty()) {
                    resources.getString(R.string.work_unassigned)
                } else {
                    resources.getString(R.string.work_n_selected, chosen.size)
                },
            )
        }) {
            // Dividers go only between people, never above the first.
            people.forEachIndexed { index, person ->
                if (index > 0) WorkDivider()
                // The login serves as the row title, the membership key and the initials source.
                PickRow(person.login, person.login in chosen, person.login) {
                    // Set minus and plus build a new set, so assigning it to the state triggers
                    // recomposition.
                    chosen =
                        if (person.login in chosen) {
                            chosen - person.login
                        } else {
                            chosen + person.login
                        }
                }
            }
        }
    }
}

/**
 * The whole row is the tap target, and its semantics are replaced by the title, a button role and
 * the on state.
 */
@Composable
private fun PickRow(title: String, on: Boolean, avatar: String? = null, onToggle: () -> Unit) {
    val colors = Starlings.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onToggle)
            .clearAndSetSemantics {
                contentDescription = title
                role = Role.Button
                selected = on
            }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only rows given an avatar string draw initials; the nobody row passes none.
        if (avatar != null) LoginInitials(avatar)
        Text(title, color = colors.primary, style = StarlingsType.body)
        // The weighted spacer pushes the check mark to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Like the menu check, it stays in the layout at alpha 0 when off, so the row width does
        // not shift.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp).alpha(if (on) 1f else 0f),
            tint = colors.accent,
        )
    }
}

/** Initials disc for an account login. */
@Composable
fun LoginInitials(login: String, diameter: Dp = 24.dp) {
    val colors = Starlings.colors
    Box(
        Modifier
            .size(diameter)
            .background(colors.secondary.copy(alpha = 0.12f), CircleShape)
            .border(1.dp, colors.secondary.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Text size scales with the disc: the default 24 dp diameter gives 24 × 0.42 = 10.08 sp.
        Text(
            text = IssueLabels.initials(login),
            color = colors.secondary,
            style = StarlingsType.caption2.copy(fontSize = (diameter.value * 0.42f).sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Label pill. The chip is the label colour at low alpha; its text is the label colour
 * lightened in dark mode and darkened in light mode so it reads on either background. */
@Composable
fun LabelChip(label: CrmIssueLabel) {
    val colors = Starlings.colors
    val resources = LocalContext.current.resources
    // base is null when IssueLabels.colour gives null, and then both the tint and the text fall
    // back to the secondary colour.
    val base = IssueLabels.colour(label.color)?.let { Color(it) }
    val tint = base ?: colors.secondary
    // Dark mode mixes the label colour 35% toward white; light mode mixes it 25% toward black.
    val text =
        when {
            base == null -> colors.secondary
            colors.dark -> lerp(base, Color.White, 0.35f)
            else -> lerp(base, Color.Black, 0.25f)
        }
    // RoundedCornerShape(50) is 50 percent corners, giving a pill; the fill uses 0.2 alpha in dark
    // mode and 0.16 in light, the border 0.42 and 0.36.
    Text(
        text = label.name,
        modifier =
            Modifier
                .background(tint.copy(alpha = if (colors.dark) 0.2f else 0.16f), RoundedCornerShape(50))
                .border(
                    1.dp,
                    tint.copy(alpha = if (colors.dark) 0.42f else 0.36f),
                    RoundedCornerShape(50),
                )
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .clearAndSetSemantics {
                    // The spoken description is the localized work_label_named string around the
                    // name, not the bare name.
                    contentDescription = resources.getString(R.string.work_label_named, label.name)
                },
        color = text,
        style = StarlingsType.caption2.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
    )
}

@Composable
fun LabelChipRow(labels: List<CrmIssueLabel>, modifier: Modifier = Modifier) {
    // Chips wrap onto new lines as needed, with 4 dp gaps both across and between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    )
    {
        labels.forEach { LabelChip(it) }
    }
}

/** Label block: a caption header when there is no menu, the chips, and then either the
 * menu or a trailing spacer. */
@Composable
internal fun LabelsBlock(title: String, labels: List<CrmIssueLabel>, menu: (@Composable () -> Unit)? = null) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // With a menu present, the caption is omitted and title is not shown at all.
        if (menu == null) Text(title, modifier = Modifier.padding(horizontal = 16.dp), color = colors.secondary, style = StarlingsType.caption)
        // An empty label list adds no chip row, so no extra 5 dp gap from the column spacing
        // appears.
        if (labels.isNotEmpty()) {
            LabelChipRow(labels, Modifier.padding(horizontal = 16.dp))
        }
        // Without a menu, the bottom padding gives the spacer a 4 dp height, on top of the 5 dp
        // column spacing.
        if (menu != null) menu() else Spacer(Modifier.padding(bottom = 4.dp))
    }
}
