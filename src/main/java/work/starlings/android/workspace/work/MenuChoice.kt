/*
 * Holds menu entries as plain data and draws one choice as a drop-down item, with the label in the
 * primary color and body type and a check mark in the accent color only when it is selected.
 */
package work.starlings.android.workspace.work

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * Plain data for one entry: every flag defaults to false and run defaults to doing nothing, so
 * callers set only what differs.
 */
class MenuChoice(
    val title: String,
    val checked: Boolean = false,
    val startsGroup: Boolean = false,
    val danger: Boolean = false,
    val header: Boolean = false,
    val run: () -> Unit = {},
)

/** A choice drawn in a drop-down menu, marked when [selected]. */
@Composable
fun MenuChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, color = Starlings.colors.primary, style = StarlingsType.body) },
        onClick = onClick,
        trailingIcon = if (selected) {
            { Icon(Icons.Filled.Check, null, tint = Starlings.colors.accent) }
        } else {
            null
        },
    )
}
