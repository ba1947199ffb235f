/*
 * Draws two transcript rows. TrailRow shows an agent's steps folded behind a clickable count
 * header, with the folded state held by the caller and flipped through onToggle. EventLine shows a
 * centred event text with chips for the records it references.
 */
package work.starlings.android.workspace.team

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.ThreadMessageWire

/** An agent's run of steps, folded to a count; unfolding lists each step. */
@Composable
internal fun TrailRow(steps: List<ThreadMessageWire>, expanded: Boolean, onToggle: () -> Unit) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The whole header row is the toggle and is announced as a button.
        Row(
            Modifier.clickable(role = Role.Button, onClick = onToggle),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name comes from the first step, so steps must not be empty; the count picks the
            // plural form, as in 3 giving the three-step wording.
            Text(
                steps.first().senderShortName + " · " + pluralStringResource(R.plurals.thread_steps, steps.size, steps.size),
                color = colors.secondary,
                style = StarlingsType.caption,
            )
            // The label reads hide or show depending on the current state.
            Text(stringResource(if (expanded) R.string.thread_hide_steps else R.string.thread_show_steps), color = colors.accentMark, style = StarlingsType.caption)
        }
        // When expanded, every step's text is listed in order below the header.
        if (expanded) steps.forEach { Text(it.text, color = colors.secondary, style = StarlingsType.caption) }
    }
}

/** A standalone event: its line, and the records it points at. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EventLine(message: ThreadMessageWire, doors: ThreadRefDoors) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message.text, color = colors.secondary, style = StarlingsType.caption)
        // The chip row appears only for non-null, non-empty refs, and FlowRow wraps the chips onto
        // further lines.
        message.refs?.takeIf { it.isNotEmpty() }?.let { refs ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { refs.forEach { RefChip(it, doors) } }
        }
    }
}
