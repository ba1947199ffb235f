/*
 * Renders one selectable row for a settings sheet and picks user-facing text for a failure.
 * ChoiceRow draws a full-width clickable row and collapses its children into a single radio-button
 * accessibility node. The Throwable extension returns a StarlingsApiError's sentence, or the given
 * fallback for any other throwable.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider

// A single selectable row: its label, a check mark when chosen, and an optional divider below it.
@Composable
private fun ChoiceRow(
    text: String,
    chosen: Boolean,
    enabled: Boolean = true,
    divider: Boolean,
    choose: () -> Unit,
) {
    val colors = Starlings.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = choose)
            .clearAndSetSemantics {
                contentDescription = text
                role = Role.RadioButton
                selected = chosen
                // The accessibility click is exposed only when enabled, matching
                // clickable(enabled); returning true reports the action as handled.
                if (enabled) {
                    onClick { choose(); true }
                }
            }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (enabled) colors.primary else colors.secondary,
            style = StarlingsType.body
        )
        if (chosen) {
            // The null description is fine because the selected state above already conveys the
            // choice.
            Icon(
                Icons.Filled.Check,
                null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent
            )
        }
    }
    // The divider sits after the Row, outside its clickable and padded area.
    if (divider) WorkDivider()
}

private fun Throwable.operation(fallback: String): String =
    (this as? StarlingsApiError)?.sentence ?: fallback
