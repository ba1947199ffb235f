/*
 * Composable building blocks for a calendar form: a segmented single-choice picker, a tappable
 * action row, a sheet header bar, a footer caption and a row that opens a dropdown. All of them
 * take colours from Starlings.colors and text styles from StarlingsType. The controls that take an
 * enabled flag dim to 0.45 alpha and switch off their click handling together. Selection is never
 * stored here: it is passed in and reported back through callbacks, so the caller must update its
 * own state for a change to show. The only local state is ListMenuRow's expanded flag.
 */
package work.starlings.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Calendar form controls: the SegmentedChoice picker, the list-row action style,
// the form-sheet bar, the section footer caption and the menu row.

@Composable
fun SegmentedChoice(
    options: List<String>, selected: Int?, onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    // selected is a segment index or null, and null or an out-of-range index highlights no
    // segment. Tapping calls onSelect with that index even when it is already selected. For
    // example, with options ["Day", "Week", "Month"] and selected = 1, "Week" gets the elevated
    // background and SemiBold text. selectableGroup together with Role.RadioButton lets
    // accessibility services read the segments as one radio group.
    val colors = Starlings.colors
    Row(
        modifier.fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .background(colors.field, RoundedCornerShape(9.dp))
            .padding(2.dp)
            .selectableGroup(),
    ) {
        // Each segment has weight 1f, so three options each take a third of the track inside the
        // 2dp padding. The 7dp highlight radius equals the track's 9dp radius minus that 2dp
        // padding.
        options.forEachIndexed { index, option ->
            val isSelected = index == selected
            Box(
                Modifier.weight(1f).heightIn(min = 32.dp)
                    .background(
                        if (isSelected) colors.elevated else Color.Transparent,
                        RoundedCornerShape(7.dp),
                    )
                    .selectable(selected = isSelected, enabled = enabled, role = Role.RadioButton) { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps every segment one line tall, so long labels are cut off
                // instead of wrapping.
                Text(option, color = colors.primary, maxLines = 1, style = StarlingsType.footnote.copy(
                    fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.SemiBold
                                 else androidx.compose.ui.text.font.FontWeight.Normal,
                    textAlign = TextAlign.Center,
                ))
            }
        }
    }
}

/// An action row: optional leading icon and `title`, both in `tint`.
@Composable
fun ListActionRow(
    title: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Starlings.colors.accent,
    enabled: Boolean = true,
) {
    // The whole row is the touch target. Because clickable comes before padding, the 16dp and 12dp
    // insets are inside the clickable area. Alpha applies to both the icon and the title.
    Row(
        modifier.fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) {
            // With a null description, accessibility reads only the title. spacedBy adds its 10dp
            // gap only between children, so with no icon the title starts right at the padding
            // edge.
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        }
        Text(title, color = tint, style = StarlingsType.body)
    }
}

/// Modal-sheet toolbar: a small circular Close control on the left, the centred
/// title, and an accent-filled confirm pill on the right.
@Composable
fun FormSheetBar(
    title: String,
    closeLabel: String,
    onClose: () -> Unit,
    confirm: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A Box is used rather than a Row, so the title centres on the full bar width no matter how
    // wide the close and confirm controls are.
    val colors = Starlings.colors
    Box(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Close — X in a circular filled well, vertically centred with the header.
        Box(
            Modifier.align(Alignment.CenterStart)
                .size(36.dp)
                .background(colors.elevated, CircleShape)
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = closeLabel },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp))
        }
        Text(title, modifier = Modifier.align(Alignment.Center), color = colors.primary, style = StarlingsType.headline)
        // Modifier order matters here: the background is drawn before the padding, so the accent
        // pill encloses the text with 16dp and 8dp insets, and the clickable area covers the whole
        // pill. When disabled, the pill stays visible but dimmed.
        Text(
            confirm,
            modifier = Modifier.align(Alignment.CenterEnd)
                .alpha(if (confirmEnabled) 1f else 0.45f)
                // Confirm — accent-filled pill with ink-on-accent text.
                .background(colors.accent, CircleShape)
                // Not clickable while confirmEnabled is false.
                .clickable(enabled = confirmEnabled, role = Role.Button, onClick = onConfirm)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.accentInk,
            style = StarlingsType.headline,
        )
    }
}

/// Section footer caption below a card.
@Composable
fun ListFooter(text: String, modifier: Modifier = Modifier) {
    // There is no bottom padding. The 16dp side insets line up with the 16dp horizontal padding of
    // ListActionRow and ListMenuRow.
    Text(
        text,
        modifier = modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote,
    )
}

// A value row that opens a dropdown of choices. The row displays the label and the
// current value; tapping opens an anchored `DropdownMenu` of all choices with a check
// on the chosen one.
@Composable
fun ListMenuRow(
    label: String, value: String, choices: List<MenuChoice>, modifier: Modifier = Modifier,
) {
    val colors = Starlings.colors
    // A remember value lasts across recompositions but not across configuration changes, and it
    // resets to false when the row leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Putting the Row and the DropdownMenu in the same Box makes the menu anchor to this row's
    // bounds.
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(role = Role.Button) { expanded = true }
                // One announcement for accessibility: label + current value, as a button.
                .clearAndSetSemantics {
                    // Replacing the children's semantics stops the two Texts from being read
                    // separately. For example, label "Repeat" with value "Weekly" is announced
                    // once as "Repeat, Weekly".
                    contentDescription = "$label, $value"
                    role = Role.Button
                }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label's weight 1f takes the leftover width, which pushes the value to the
            // trailing edge.
            Text(label, modifier = Modifier.weight(1f), color = colors.primary, style = StarlingsType.body)
            Text(value, color = colors.secondary, maxLines = 1, style = StarlingsType.body)
        }
        // Dismissing the menu by tapping outside or pressing back only collapses it and calls no
        // onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(choice.title) },
                    trailingIcon = {
                        if (choice.selected) {
                            // Every choice with selected = true gets a check. The row's value text
                            // is passed separately, so the caller must keep it consistent with
                            // these flags.
                            Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    },
                    onClick = { expanded = false; choice.onSelect() },
                )
            }
        }
    }
}
