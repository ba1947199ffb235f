package work.starlings.android.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.PeerWire

/**
 * Choosing a person hands back their email, not the display name shown.
 */
@Composable
private fun SenderMenu(people: List<PeerWire>, onChoose: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val label = stringResource(R.string.host_choose_sender)
    // The Box anchors the dropdown to the row, so the menu opens beside the button.
    Box {
        Row(
            modifier = Modifier
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics {
                    contentDescription = label
                    role = Role.Button
                }
                .padding(vertical = 4.dp)
        ) {
            CaptionLabel(label, icon = Icons.Outlined.PersonSearch, tint = Starlings.colors.primary)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty list still opens the menu, just with no items.
            people.forEach { person ->
                DropdownMenuItem(
                    text = { Text(displayName(person), style = StarlingsType.body) },
                    onClick = {
                        expanded = false
                        onChoose(person.email)
                    }
                )
            }
        }
    }
}
